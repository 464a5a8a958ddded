/*
 * Exercises the transaction flow under Robolectric, with each test calling init first so the SDK
 * session and server are ready. Most tests start a payment from a merchant screen through payFrom,
 * wait until the SDK screen launches an app or finishes, and then check three things: the request
 * the server recorded, the intent that was launched, and the result passed back to the merchant.
 * The last two tests skip the activities. They build PgV2ViewModel directly to check the pay route
 * and the response parsing.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.PaymentInstrument
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import core.SdkSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.PgPaymentApiCoroutine
import payment.PgV2ViewModel
import request.B2bPgV2Request
import response.ApiResponse
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest

@RunWith(RobolectricTestRunner::class)
class TransactionTest : SdkTestSupport() {

    @Test
    fun upiIntentPaymentReturnsTheAppsResultToTheMerchant() {
        init(appId = "app-1")
        installUpiApp()
        // payFrom gives the merchant, the started activity record and the SDK screen, and the
        // lambda's argument is the activity handed to startTransaction.
        val (merchant, started, screen) = payFrom {
            PhonePeKt.startTransaction(it, TransactionRequest("order-1", "tok-1", UpiIntentPaymentMode("com.example.upi")), 42)
        }
        // The pay call finishes asynchronously, so the assertions below would race it without this
        // wait.
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val pay = received("/sdk/pay")
        // For UPI_INTENT in the default environment the call goes to the pg payments route;
        // compare the b2b-pg prefix under UAT_SIM below.
        assertEquals("/apis/pg/payments/v2/sdk/pay", pay.path)
        // the stand-in's configuration makes a merchant with an app id an OAuth merchant
        assertEquals("O-Bearer tok-1", pay.authorization)
        assertEquals("com.example.upi", pay.body.getJSONObject("paymentMode").getString("targetApp"))
        // The server builds the UPI link from this merchant id, which is why M1 shows up twice in
        // the URL checked below.
        assertEquals("M1", pay.body.getJSONObject("sdkContext").getString("merchantId"))

        val app = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, app.intent.action)
        assertEquals("com.example.upi", app.intent.`package`)
        assertEquals("upi://pay?pa=M1@upi&pn=M1&tr=tok-1", app.intent.dataString)
        // Simulates the UPI app returning RESULT_OK with a txnStatus extra to the SDK screen.
        shadowOf(screen).receiveResult(app.intent, Activity.RESULT_OK, Intent().putExtra("txnStatus", "SUCCESS"))
        returnToMerchant(merchant, started, screen)

        // single() also checks that the merchant got exactly one result.
        val (requestCode, resultCode, data) = merchant.results.single()
        // The merchant gets back the request code it passed to startTransaction, which is 42 here.
        assertEquals(42, requestCode)
        assertEquals(Activity.RESULT_OK, resultCode)
        assertEquals("SUCCESS", data!!.getStringExtra("txnStatus"))
        val event = recordedEvents().single { it.getString("eventName") == "PG_PAY_V2" }
        assertEquals("order-1", event.getString("orderId"))
        // A UpiIntentPaymentMode payment is reported as the UPI_DIRECT instrument.
        assertEquals("UPI_DIRECT", event.getString("instrument"))
    }

    @Test
    fun failedCallsAndUnopenableIntentsReturnAFailedResult() {
        // Without an app id the token is sent as plain "Bearer", not "O-Bearer".
        init(appId = null)
        // a refused call: the server's error goes to the merchant
        var (merchant, started, screen) = payFrom { PhonePeKt.startTransaction(it, TransactionRequest("o", "", UpiIntentPaymentMode(null)), 1) }
        waitFor { screen.isFinishing }
        returnToMerchant(merchant, started, screen)
        assertEquals(Activity.RESULT_CANCELED, merchant.results.single().second)
        assertTrue(merchant.results.single().third!!.getStringExtra("response")!!.contains("missing bearer token"))

        // no app opens the intent
        payFrom { PhonePeKt.startTransaction(it, TransactionRequest("o", "tok", UpiIntentPaymentMode("com.absent.app")), 2) }
            .let { (m, s, screen2) -> merchant = m; started = s; screen = screen2 }
        // No activity resolves the intent for com.absent.app, so the screen finishes without
        // launching anything.
        waitFor { screen.isFinishing }
        returnToMerchant(merchant, started, screen)
        assertEquals("INTENT_RESOLVE_ACTIVITY_NULL", merchant.results.single().third!!.getStringExtra("response"))
        assertTrue(recordedEvents().any { it.getString("eventName") == "B2B_PG_OPEN_APP_FOR_INTENT_FAILED" })

        // offline: the fixed message
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network the screen finishes with a fixed message, and this case reads the
        // screen's own result intent rather than the merchant's.
        payFrom { PhonePeKt.startTransaction(it, TransactionRequest("o", "", UpiIntentPaymentMode(null)), 3) }
            .let { (_, _, screen3) -> waitFor { screen3.isFinishing }; screen = screen3 }
        assertEquals("Network unavailable.", shadowOf(screen).resultIntent.getStringExtra("response"))
    }

    @Test
    fun collectModeFromAJsonRequestClosesWithSuccess() {
        init(appId = null)
        val (_, started, screen) = payFrom {
            PhonePeKt.startTransaction(it, PrimitiveTransactionRequest("o", "tok", """{"paymentMode":{"type":"UPI_COLLECT"}}""", null), 5)
        }
        // A primitive request carries the payment mode as raw JSON, and its "type" becomes the
        // request's paymentModeType.
        assertEquals("UPI_COLLECT", started.intent.getParcelableExtra<B2bPgV2Request>("request")!!.paymentModeType)
        // The collect answer has no intent URL, so the screen closes without opening an app.
        waitFor { screen.isFinishing }
        assertEquals("Bearer tok", received("/sdk/pay").authorization)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun payPathFollowsModeAndEnvironment() {
        init(appId = null, environment = PhonePeEnvironment.UAT_SIM)
        // Builds the view model and runs the pay call directly with runBlocking, without any
        // activity.
        fun pathFor(type: String): String {
            val request = B2bPgV2Request("tok", """{"type":"$type"}""", type, emptyMap())
            val viewModel = PgV2ViewModel(SdkSession.requireObjectFactory(), Bundle().apply { putParcelable("request", request) })
            // The server rejects a mode sent on the wrong route, so success also confirms the
            // route matches the mode.
            assertTrue(runBlocking { PgPaymentApiCoroutine(viewModel)() }.isSuccess)
            return received("/sdk/pay").path
        }
        // Under UAT_SIM the prefix is b2b-pg. PAY_PAGE goes to checkout and every other mode to
        // payments.
        assertEquals("/apis/b2b-pg/checkout/v2/sdk/pay", pathFor("PAY_PAGE"))
        assertEquals("/apis/b2b-pg/payments/v2/sdk/pay", pathFor("PPE_INTENT"))
    }

    @Test
    fun parseResponseAndInstrumentRules() {
        init(appId = null)
        val request = B2bPgV2Request("tok", "{}", "UPI_INTENT", emptyMap())
        val viewModel = PgV2ViewModel(
            SdkSession.requireObjectFactory(),
            Bundle().apply { putParcelable("request", request); putString("openIntentWithApp", "com.example.upi") },
        )
        // A collect type, even in lower case, gives EmptyResponse although an intentUrl is
        // present.
        assertEquals(ApiResponse.EmptyResponse, viewModel.parseResponse("""{"paymentModeType":"upi_collect","intentUrl":"upi://x"}"""))
        // intentUrl wins over redirectUrl, and the target app comes from the bundle's
        // openIntentWithApp extra.
        assertEquals(ApiResponse.IntentResponse("upi://x", "com.example.upi"), viewModel.parseResponse("""{"intentUrl":"upi://x","redirectUrl":"http://r"}"""))
        // A blank intentUrl falls back to redirectUrl.
        assertEquals("http://r", (viewModel.parseResponse("""{"intentUrl":" ","redirectUrl":"http://r"}""") as ApiResponse.WebUrlResponse).webUrl)
        // JSON with no usable field, or text that is not JSON, both come back as a parse error
        // carrying the raw text.
        assertEquals(ApiResponse.RequestParseErrorResponse("{}"), viewModel.parseResponse("{}"))
        assertEquals(ApiResponse.RequestParseErrorResponse("<html>"), viewModel.parseResponse("<html>"))

        // OneClickPay maps to FLASHPE, an account to ACCOUNT, and no selected instrument to
        // PPE_DIRECT.
        assertEquals(PaymentInstrument.FLASHPE, PpeIntentPaymentMode(SelectedInstrument.OneClickPay).getSelectedInstrumentForEvents())
        assertEquals(PaymentInstrument.ACCOUNT, PpeIntentPaymentMode(SelectedInstrument.Account("a1")).getSelectedInstrumentForEvents())
        assertEquals(PaymentInstrument.PPE_DIRECT, PpeIntentPaymentMode().getSelectedInstrumentForEvents())
        // With no instrument selected, the JSON leaves out instrumentConstraints altogether.
        assertFalse(PpeIntentPaymentMode().getJsonRepresentation().has("instrumentConstraints"))
    }
}
