/*
 * Checks the init call. The shared store ends up with only this call's four values besides
 * sdkConfig. The INIT event syncs only when an app id is set, and oversized stored events are
 * replaced by a flush event. Starting a transaction before init throws, and the logging flag
 * decides whether AppLog writes.
 */
package com.valdano.intent.sdk

import app.log.AppLog
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import core.SdkSession
import jmjou.EventStore
import jmjou.ObjectFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitTest : SdkTestSupport() {

    @Test
    fun initStoresThisCallsValuesRecordsInitAndSyncsEvents() {
        // The assert below expects this key to be gone, so init must drop earlier store entries.
        ObjectFactory.put("left from before", "x")
        init(appId = "app-1", environment = PhonePeEnvironment.UAT)

        assertNotNull(SdkSession.objectFactory)
        assertEquals(
            mapOf(
                "com.valdano.android.sdk.MerchantId" to "M1",
                "merchantSdkEnv" to PhonePeEnvironment.UAT,
                "com.valdano.android.sdk.AppId" to "app-1",
                "flowId" to "flow-1",
            ),
            ObjectFactory.store.objects.filterKeys { it != "sdkConfig" },
        )
        // the INIT event went to the stand-in on the UAT path, and was cleared once it answered
        waitFor { server.received.any { it.path == "/apis/b2b-pg/v2/sdk/events" } && storedEvents().isEmpty() }
        // The UAT environment both sends the sync to the b2b-pg path and shows in the event as
        // sdkEnvKey UAT.
        val init = received("/v2/sdk/events").body.getJSONArray("events").getJSONObject(0)
        assertEquals("INIT", init.getString("eventName"))
        assertEquals("M1", init.getString("manifestMerchantId"))
        assertEquals("app-1", init.getString("manifestAppId"))
        assertEquals("UAT", init.getString("sdkEnvKey"))
    }

    @Test
    fun withoutAppIdEventsStayStored() {
        init(appId = null)
        // With no app id, the INIT event stays in storage and nothing is posted to the events
        // path.
        assertEquals(listOf("INIT"), storedEvents().map { it.getString("eventName") })
        assertFalse(server.received.any { it.path.endsWith("/v2/sdk/events") })
    }

    @Test
    fun eventsPastTheLimitAreFlushed() {
        init(appId = null)
        val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
        // A 250,000-character payload pushes the stored events past the limit. The next sync then
        // drops them and keeps only an SDK_EVENTS_FLUSHED event.
        eventStore.sendEvent(eventStore.createEvent("BIG").apply { put("payload", "x".repeat(250_000)) })
        runBlocking { SdkSession.syncInit() }
        assertEquals(listOf("SDK_EVENTS_FLUSHED"), storedEvents().map { it.getString("eventName") })
    }

    @Test
    fun startTransactionBeforeInitThrows() {
        // Clearing the session's factory makes the start call behave as if init never ran.
        // Reaching the next line without the init exception fails the test.
        SdkSession.objectFactory = null
        val merchant = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        try {
            PhonePeKt.startTransaction(merchant, TransactionRequest("o1", "t1", PayPagePaymentMode), 7)
            throw AssertionError("no exception")
        } catch (expected: PhonePeInitException) {
        }
    }

    @Test
    fun loggingFollowsTheInitFlag() {
        ShadowLog.clear()
        // Init with logging false hides AppLog output. A second init with true turns it on, under
        // the tag from formatTag.
        PhonePeKt.init(app, "M1", "flow-1", PhonePeEnvironment.RELEASE, false)
        AppLog.info("T", "hidden")
        assertTrue(ShadowLog.getLogs().none { it.msg == "hidden" })
        PhonePeKt.init(app, "M1", "flow-1", PhonePeEnvironment.RELEASE, true)
        AppLog.info("T", "shown")
        assertTrue(ShadowLog.getLogs().any { it.msg == "shown" && it.tag == AppLog.logger.formatTag("T") })
    }
}
