/*
 * Fetches saved instruments for a user token through a provider that records each
 * onInstrumentsReady call, and checks that a success and then a failure reach it in order.
 */
package com.valdano.intent.sdk

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedInstrumentsTest : SdkTestSupport() {

    /**
     * Each callback adds one entry, so the size counts the answers received.
     */
    private val answers = mutableListOf<Triple<InstrumentsResultCode, List<Instrument>?, String?>>()

    private val provider = object : PhonePeUserAccountProvider {
        override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
            answers += Triple(resultCode, instruments, additionalInfo)
        }

        override fun onConsentNotGiven() {}

        override fun showLinkButton() {}

        override fun hideLinkButton(reason: LinkButtonHideReason) {}
    }

    @Test
    fun instrumentsReachTheProvider() {
        init(appId = "app-1")
        val account = PhonePeUserAccount("user-tok", provider)
        account.fetchInstruments("map-1")
        // The fetch answers asynchronously, so the test waits for the provider to be called.
        waitFor { answers.size == 1 }
        assertEquals(Triple(InstrumentsResultCode.SUCCESS, listOf(Instrument("acct-map-1-user-tok")), null), answers[0])
        val posted = received("/saved-instruments")
        // The token travels as an O-Bearer authorization header, and the body carries the flowId
        // given to init.
        assertEquals("O-Bearer user-tok", posted.authorization)
        assertEquals("flow-1", posted.body.getString("flowId"))

        // An empty mapping id gives FAILED with a message saying the id is required.
        account.fetchInstruments("")
        waitFor { answers.size == 2 }
        assertEquals(InstrumentsResultCode.FAILED, answers[1].first)
        assertTrue(answers[1].third!!.contains("mappingId is required"))
    }
}
