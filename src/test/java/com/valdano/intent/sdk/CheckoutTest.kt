/*
 * Opens the checkout page through the public start call and checks the WebFragment. It covers the
 * URL the fragment loads, the JavaScript interfaces it adds, each bridge call and its answer, and
 * error answers that leave the screen open. It also checks that a back press asks before
 * cancelling and returns RESULT_CANCELED to the merchant.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.DialogInterface
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.bridges.DataStore
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import paypage.PayPageContext
import payments.web.WebFragment

@RunWith(RobolectricTestRunner::class)
class CheckoutTest : SdkTestSupport() {

    /**
     * Starts checkout for token tok-2 with request code 9 and waits for the fragment in the
     * container. It keeps the started intent so returnToMerchant can pass the result back.
     */
    private fun checkoutPage(): Triple<MerchantActivity, B2bPgActivity, ShadowWebView> {
        init(appId = null)
        val (merchant, started, screen) = payFrom { PhonePeKt.startCheckoutPage(it, "tok-2", "order-2", 9) }
        waitFor { screen.supportFragmentManager.findFragmentById(R.id.container) != null }
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.container) as WebFragment
        screenStarted = started
        return Triple(merchant, screen, shadowOf(fragment.webView))
    }

    /**
     * Set by checkoutPage; tests read it only after calling that.
     */
    private lateinit var screenStarted: org.robolectric.shadows.ShadowActivity.IntentForResult

    /** The JavaScript the SDK evaluated last, once it calls back to callback. */
    private fun answer(webView: ShadowWebView, callback: String): String {
        // Waits on lastEvaluatedJavascript, so each answer must be read before the next bridge
        // call replaces it.
        waitFor { webView.lastEvaluatedJavascript?.startsWith("window.$callback(") == true }
        return webView.lastEvaluatedJavascript
    }

    @Test
    fun checkoutPageShowsTheUrlAndAnswersTheBridge() {
        installUpiApp()
        val (merchant, screen, webView) = checkoutPage()
        assertEquals("/apis/pg/checkout/v2/sdk/pay", received("/sdk/pay").path)
        assertEquals("${server.baseUrl}/checkout/page?token=tok-2", webView.lastLoadedUrl)
        val context = webView.getJavascriptInterface("PayPageContext") as PayPageContext
        assertEquals("flow-1", context.getFlowId())
        assertTrue(context.getLabel()!!.contains("\"merchantId\":\"M1\""))
        assertTrue(context.sdkContext!!.contains("\"merchantId\":\"M1\""))
        assertTrue(webView.getJavascriptInterface("NativeStore") is DataStore)
        val bridge = webView.getJavascriptInterface("NativeSDK") as BridgeHandler

        bridge.getAllUPIApps("ctx", "apps")
        // The app list is the last quoted argument of the callback call, Base64 without line
        // breaks; decoding it gives a JSON array of apps.
        val encoded = answer(webView, "apps").substringAfterLast(", '").substringBefore("'")
        val apps = JSONArray(String(Base64.decode(encoded, Base64.NO_WRAP)))
        assertEquals("com.example.upi", apps.getJSONObject(0).getString("packageName"))

        // The check posts the sub-entity id to the server, and the answer says one-click pay is
        // possible for amount 500.
        bridge.isOneClickPayPossible("ctx", """{"subEntityId":"se-1","amountToCheck":500}""", "oneClick")
        assertTrue(answer(webView, "oneClick").contains("\"oneClickPayPossible\":true"))
        assertEquals("se-1", received("/sdk/sub-entity").body.getString("subEntityId"))

        // A launch success answer comes first; the app's RESULT_OK then brings a second answer to
        // the same callback.
        bridge.invokeAppIntent("ctx", """{"intentUrl":"upi://pay?pa=M1","targetPackageName":"com.example.upi"}""", "intent")
        assertTrue(answer(webView, "intent").contains("APP_INTENT_LAUNCH_SUCCESS"))
        val app = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.example.upi", app.intent.`package`)
        shadowOf(screen).receiveResult(app.intent, Activity.RESULT_OK, null)
        assertTrue(answer(webView, "intent").contains("RESULT_OK"))

        // Completing the transaction finishes the screen, and the merchant gets request code 9,
        // RESULT_OK and the page's JSON as the response extra.
        bridge.onTransactionComplete("""{"status":"PAID"}""")
        returnToMerchant(merchant, screenStarted, screen)
        val (requestCode, resultCode, data) = merchant.results.single()
        assertEquals(9 to Activity.RESULT_OK, requestCode to resultCode)
        assertEquals("""{"status":"PAID"}""", data!!.getStringExtra("response"))
    }

    @Test
    fun bridgeErrorsAnswerThePage() {
        val (_, screen, webView) = checkoutPage()
        val bridge = webView.getJavascriptInterface("NativeSDK") as BridgeHandler
        // A missing intentUrl, a missing target package and non-JSON check data each answer the
        // page with an error code and leave the screen running.
        bridge.invokeAppIntent("ctx", """{"targetPackageName":"com.example.upi"}""", "noUrl")
        assertTrue(answer(webView, "noUrl").contains("GENERIC_EXCEPTION"))
        bridge.invokeAppIntent("ctx", """{"intentUrl":"upi://pay?pa=M1"}""", "noApp")
        assertTrue(answer(webView, "noApp").contains("APP_INTENT_LAUNCH_FAILED"))
        bridge.isOneClickPayPossible("ctx", "not json", "badCheck")
        assertTrue(answer(webView, "badCheck").contains("GENERIC_EXCEPTION"))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun backPressAsksBeforeCancelling() {
        val (merchant, screen, _) = checkoutPage()
        // The first back press shows the confirmation dialog; its negative button dismisses it,
        // and the screen stays.
        screen.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.payment_cancel_confirmation), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !dialog.isShowing }
        assertFalse(screen.isFinishing)

        // A second back press confirmed with the positive button finishes the screen and cancels
        // back to the merchant. It records WEB_ACTIVITY_BACK_PRESSED, either stored or already
        // synced.
        screen.onBackPressed()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.isFinishing }
        returnToMerchant(merchant, screenStarted, screen)
        assertEquals(Activity.RESULT_CANCELED, merchant.results.single().second)
        assertTrue(recordedEvents().any { it.getString("eventName") == "WEB_ACTIVITY_BACK_PRESSED" })
    }
}
