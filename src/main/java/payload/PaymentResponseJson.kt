package payload

import model.JsonBacked

/** The answer to the B2B PG payment request. */
class PaymentResponseJson : JsonBacked()
