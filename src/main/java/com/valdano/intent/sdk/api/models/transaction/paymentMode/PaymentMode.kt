package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/**
 * Subclasses add their own fields to the JSON that super returns.
 */
abstract class PaymentMode(val type: B2bPgPaymentModeType) {
    /** The mode as the payment server reads it. */
    open fun getJsonRepresentation(): JSONObject = JSONObject().put("type", type.name)
}
