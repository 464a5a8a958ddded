package com.valdano.intent.sdk

import android.app.Application
import android.os.Bundle
import android.os.Looper
import app.storage.EventPreferences
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.SdkSession
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PaymentServerStandIn
import url.UrlBuilder

/** Starts the stand-in, points the host app's manifest setting at it, and stops it after each test. */
abstract class SdkTestSupport {
    lateinit var server: PaymentServerStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = PaymentServerStandIn()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString(UrlBuilder.BASE_URL_KEY, server.baseUrl) }
    }

    @After
    fun stopServer() = server.close()

    fun init(appId: String? = "app-1", environment: PhonePeEnvironment = PhonePeEnvironment.RELEASE) {
        assertTrue(PhonePeKt.init(app, "M1", "flow-1", environment, false, appId))
        waitFor { server.received.any { it.path.endsWith("/v2/sdk/register") } }
    }

    /** Runs the main looper until condition holds, for at most five seconds. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", condition())
    }

    fun storedEvents(): List<JSONObject> {
        val text = SdkSession.requireObjectFactory().get(EventPreferences::class.java).preferences.getString("1bca992e", null)
        val array = JSONArray(text ?: "[]")
        return List(array.length()) { array.getJSONObject(it) }
    }

    fun received(pathEnd: String) = server.received.last { it.path.endsWith(pathEnd) }
}
