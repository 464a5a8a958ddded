/*
 * Turns SDK happenings into stored analytics events through the session's EventStore. Every helper
 * here funnels into track, which gets an EventStore from the given or the session's factory,
 * creates the event, copies the fields in and stores it. trackTransaction passes its own factory,
 * while the bridge helpers use the session's, so they need init to have run first.
 */
package analytics

import app.log.AppLog
import core.SdkSession
import jmjou.EventStore
import jmjou.ObjectFactory

/** Records events: each one is EventStore.createEvent(name), its fields, then sendEvent. */
object AnalyticsTracker {

    /** A failure to record is only logged, so it never stops the job that records. */
    @JvmStatic
    @JvmOverloads
    fun track(eventName: String, fields: Map<String, Any?>?, objectFactory: ObjectFactory? = null) {
        try {
            // Before init, requireObjectFactory throws PhonePeInitException, which the catch below
            // turns into a log line.
            val eventStore = (objectFactory ?: SdkSession.requireObjectFactory()).get(EventStore::class.java)
            val event = eventStore.createEvent(eventName)
            // With null fields, the event holds only what createEvent put: name, timestamp and
            // flowId.
            fields?.forEach { (key, value) -> event.put(key, value) }
            eventStore.sendEvent(event)
        } catch (e: Exception) {
            // Only a fixed message is logged; the exception's detail is dropped.
            AppLog.logger.error("EventDebug", "error in send event")
        }
    }

    /**
     * The instrument is recorded by its enum name, or as null when none is given.
     */
    fun trackTransaction(
        objectFactory: ObjectFactory,
        orderId: String,
        targetApp: String?,
        paymentModeType: String,
        request: String,
        eventName: String,
        instrument: PaymentInstrument?,
    ) = track(
        eventName,
        mapOf(
            "orderId" to orderId,
            "targetApp" to targetApp,
            "paymentModeType" to paymentModeType,
            "request" to request,
            "instrument" to instrument?.name,
        ),
        objectFactory,
    )

    /**
     * This and the two helpers below use the session's factory.
     */
    fun trackInvoke(data: String?, context: String?, callback: String?) =
        track("BRIDGE_INVOKE_APP_INTENT", mapOf("data" to data, "context" to context, "callback" to callback))

    fun trackResult(result: String, response: String?) =
        track("BRIDGE_INVOKE_APP_INTENT_RESULT", mapOf("result" to result, "response" to response))

    fun trackOneClickCheck() = track("BRIDGE_ONE_CLICK_PAY_CHECK", null)
}
