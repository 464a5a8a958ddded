package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/**
 * Callbacks for PhonePe user account and instrument data
 */
@MerchantAPI
interface PhonePeUserAccountProvider {

    /**
     * onInstrumentsReady: To send user instruments(account) details
     *
     * @param resultCode: Result Code
     */
    fun onInstrumentsReady(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null
    )

    /**
     * onConsentGiven: Called when consent was given; does nothing by default
     */
    fun onConsentGiven() {
    }

    /**
     * onConsentNotGiven: Called when consent was not given
     */
    fun onConsentNotGiven()

    /**
     * showLinkButton: Called when the link button should be shown
     */
    fun showLinkButton()

    /**
     * hideLinkButton: Called when the link button should be hidden, with the reason
     */
    fun hideLinkButton(reason: LinkButtonHideReason)
}
