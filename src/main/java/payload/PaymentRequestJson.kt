package payload

import model.JsonBacked

/** The body of the B2B PG payment request. */
class PaymentRequestJson : JsonBacked()
