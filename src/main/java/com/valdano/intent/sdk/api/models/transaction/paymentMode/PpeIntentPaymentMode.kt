/*
 * Models the PPE_INTENT payment mode, a parcelable holding an optional selected instrument.
 * getJsonRepresentation adds instrument fields to the parent's JSON.
 * getSelectedInstrumentForEvents rebuilds that JSON and reads the same keys back, so the two
 * methods must keep those keys in step.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import kotlinx.parcelize.Parcelize
import analytics.PaymentInstrument
import org.json.JSONArray
import org.json.JSONObject

@Parcelize
class PpeIntentPaymentMode(
    val selectedInstrument: SelectedInstrument? = null
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT), Parcelable {

    override fun getJsonRepresentation(): JSONObject {
        val json = super.getJsonRepresentation()
        // A one-click-pay instrument only sets a flag. An account adds a one-element ACCOUNT
        // constraint array. Null or any other instrument adds nothing.
        when (selectedInstrument) {
            is SelectedInstrument.OneClickPay -> {
                json.put("oneClickPay", true)
            }
            is SelectedInstrument.Account -> {
                val constraints = JSONArray().apply {
                    put(
                        JSONObject().apply {
                            put("type", "ACCOUNT")
                            put("encryptedAccountId", selectedInstrument.accountId)
                        }
                    )
                }
                json.put("instrumentConstraints", constraints)
            }
            else -> {}
        }
        return json
    }

    fun getSelectedInstrumentForEvents(): PaymentInstrument? {
        val inst = getJsonRepresentation()
        // An Account yields a constraints array whose text form is never empty, so it maps to
        // ACCOUNT. With no instrument, neither key exists and the result is PPE_DIRECT.
        return when {
            inst.optBoolean("oneClickPay") -> PaymentInstrument.FLASHPE
            inst.optString("instrumentConstraints").isNotEmpty() -> PaymentInstrument.ACCOUNT
            else -> PaymentInstrument.PPE_DIRECT
        }
    }

    companion object
}
