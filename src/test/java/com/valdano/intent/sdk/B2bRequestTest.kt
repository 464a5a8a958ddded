/*
 * Drives the B2B payment screen under Robolectric against the test's server. It checks that the
 * request is posted with the SDK context, that the chosen UPI app opens and a cancel from it
 * finishes the screen, that a missing base URL fails the call, and that the view model's parsing
 * handles each case.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.SdkSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.B2bRequestViewModel
import response.ApiResponse

@RunWith(RobolectricTestRunner::class)
class B2bRequestTest : SdkTestSupport() {

    /**
     * Builds the intent the screen reads, with the session's factory, the request and an optional
     * package to open, and runs the activity through setup.
     */
    private fun screenFor(request: B2BPGRequest, openIntentWithApp: String? = null): B2bPgActivity {
        val intent = Intent(app, B2bPgActivity::class.java)
            .putExtra("data_factory", SdkSession.requireObjectFactory())
            .putExtra("request", request)
            .putExtra("openIntentWithApp", openIntentWithApp)
        return Robolectric.buildActivity(B2bPgActivity::class.java, intent).setup().get()
    }

    @Test
    fun b2bRequestOpensThePaymentApp() {
        init(appId = null)
        installUpiApp()
        val data = """{"paymentInstrument":{"type":"UPI_INTENT"},"merchantTransactionId":"tx-1"}"""
        val screen = screenFor(B2BPGRequest(null, data, mapOf("X-VERIFY" to "v1")), "com.example.upi")
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val posted = received("/pg/v1/pay")
        assertEquals("/apis/hermes/pg/v1/pay", posted.path)
        assertEquals(data, posted.body.getString("request"))
        assertEquals("M1", posted.body.getJSONObject("sdkContext").getString("merchantId"))

        val app = shadowOf(screen).nextStartedActivityForResult
        // The UPI link is built from merchant M1 and transaction id tx-1 taken from the request
        // data, and it is aimed at the package given as openIntentWithApp.
        assertEquals("upi://pay?pa=M1@upi&pn=M1&tr=tx-1", app.intent.dataString)
        assertEquals("com.example.upi", app.intent.`package`)
        shadowOf(screen).receiveResult(app.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("isCanceled", false))
    }

    @Test
    fun withoutAServerTheCallFails() {
        init(appId = null)
        // Clearing the metadata removes the base URL. UrlBuilder then gives a URL with no scheme,
        // and the screen hands back the resulting "no protocol" failure.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = null
        val screen = screenFor(B2BPGRequest(null, "{}"))
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(shadowOf(screen).resultIntent.getStringExtra("response")!!.contains("no protocol"))
    }

    @Test
    fun parseRules() {
        init(appId = null)
        val viewModel = B2bRequestViewModel(SdkSession.requireObjectFactory(), Bundle())
        fun parse(instrumentResponse: String, success: Boolean = true) =
            viewModel.parseResponse("""{"success":$success,"data":{"instrumentResponse":$instrumentResponse}}""")
        // A UPI_COLLECT type gives EmptyResponse even with an intentUrl, and no type with an
        // intentUrl gives IntentResponse. A redirectInfo url gives WebUrlResponse. Success false,
        // missing instrument data or non-JSON text give RequestParseErrorResponse.
        assertEquals(ApiResponse.EmptyResponse, parse("""{"type":"UPI_COLLECT","intentUrl":"upi://x"}"""))
        assertEquals(ApiResponse.IntentResponse("upi://x", ""), parse("""{"intentUrl":"upi://x"}"""))
        assertEquals("http://r", (parse("""{"redirectInfo":{"url":"http://r"}}""") as ApiResponse.WebUrlResponse).webUrl)
        assertTrue(parse("""{"intentUrl":"upi://x"}""", success = false) is ApiResponse.RequestParseErrorResponse)
        assertTrue(parse("{}") is ApiResponse.RequestParseErrorResponse)
        assertEquals(ApiResponse.RequestParseErrorResponse("oops"), viewModel.parseResponse("oops"))
    }
}
