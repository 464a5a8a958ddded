/*
 * Base for the SDK's Robolectric tests. Before each test it starts a new server and points the
 * host app's base URL metadata at it, and it closes the server afterwards. Helpers initialise the
 * SDK, run the main looper until a condition holds, and read stored and synced events. They also
 * install a UPI-capable app and route a merchant's start call and the screen's result as Android
 * would.
 */
package com.valdano.intent.sdk

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import app.storage.EventPreferences
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.SdkSession
import jmjou.ObjectFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import stubs.PaymentServerStandIn
import url.UrlBuilder
import vallatix.SdkConfig

/** Starts the stand-in, points the host app's manifest setting at it, and stops it after each test. */
abstract class SdkTestSupport {
    lateinit var server: PaymentServerStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = PaymentServerStandIn()
        // UrlBuilder reads this metadata, so SDK calls in a test reach this server; a test can set
        // it to null to remove the base URL.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString(UrlBuilder.BASE_URL_KEY, server.baseUrl) }
    }

    @After
    fun stopServer() = server.close()

    fun init(appId: String? = "app-1", environment: PhonePeEnvironment = PhonePeEnvironment.RELEASE) {
        // Logging is off and init must return true. Waiting for the SDK config in the shared store
        // lets setup finish before the test goes on.
        assertTrue(PhonePeKt.init(app, "M1", "flow-1", environment, false, appId))
        waitFor { ObjectFactory.get(SdkConfig.KEY) != null }
    }

    /** Runs the main looper until condition holds, for at most five seconds. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs posted work, and the sleep gives background threads time
            // between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One last idle and check after the loop, so a condition that turned true at the deadline
        // still passes.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", condition())
    }

    fun storedEvents(): List<JSONObject> {
        // The stored events are a JSON array under this key; no value means none are stored.
        val text = SdkSession.requireObjectFactory().get(EventPreferences::class.java).preferences.getString("1bca992e", null)
        val array = JSONArray(text ?: "[]")
        return List(array.length()) { array.getJSONObject(it) }
    }

    /**
     * The latest request whose path ends with pathEnd; last throws when there is none.
     */
    fun received(pathEnd: String) = server.received.last { it.path.endsWith(pathEnd) }

    /** The events stored or already synced to the stand-in. */
    fun recordedEvents(): List<JSONObject> = storedEvents() + server.received
        .filter { it.path.endsWith("/v2/sdk/events") }
        .flatMap { request -> request.body.getJSONArray("events").let { events -> List(events.length()) { events.getJSONObject(it) } } }

    /** Installs an app that opens upi:// links. */
    fun installUpiApp(packageName: String = "com.example.upi") {
        val component = ComponentName(packageName, "$packageName.PayActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("upi")
            },
        )
    }

    /** The merchant's call, then the payment screen as Android would start it for that call. */
    fun payFrom(start: (MerchantActivity) -> Unit): Triple<MerchantActivity, ShadowActivity.IntentForResult, B2bPgActivity> {
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        start(merchant)
        // The intent the start call launched is used to start the payment screen, as the system
        // would.
        val started = shadowOf(merchant).nextStartedActivityForResult
        return Triple(merchant, started, Robolectric.buildActivity(B2bPgActivity::class.java, started.intent).setup().get())
    }

    /** Hands the finished payment screen's result to the merchant, as Android would. */
    fun returnToMerchant(merchant: MerchantActivity, started: ShadowActivity.IntentForResult, screen: B2bPgActivity) {
        assertTrue(screen.isFinishing)
        // Passes the screen's result code and intent with the original request's intent, so
        // onActivityResult gets its request code.
        shadowOf(merchant).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }
}

/** A merchant's activity: keeps what onActivityResult receives. */
class MerchantActivity : android.app.Activity() {
    /**
     * Each onActivityResult call, kept as request code, result code and data.
     */
    val results = mutableListOf<Triple<Int, Int, android.content.Intent?>>()

    @Deprecated("as the merchant's code overrides it")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        results += Triple(requestCode, resultCode, data)
    }
}
