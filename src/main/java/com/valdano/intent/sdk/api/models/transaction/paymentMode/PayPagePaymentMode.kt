package com.valdano.intent.sdk.api.models.transaction.paymentMode

/** The checkout page, where the user picks how to pay. */
object PayPagePaymentMode : PaymentMode(B2bPgPaymentModeType.PAY_PAGE)
