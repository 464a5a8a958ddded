package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/** Pays through a UPI app; targetApp is its package, or null for any UPI app. */
class UpiIntentPaymentMode(val targetApp: String?) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {
    /**
     * A null targetApp leaves the key out, because JSONObject.put with null removes the name.
     */
    override fun getJsonRepresentation(): JSONObject = super.getJsonRepresentation().put("targetApp", targetApp)
}
