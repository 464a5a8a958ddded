/*
 * Stores events so they can be sent later. createEvent stamps a JsonBacked with name, time and
 * flowId. sendEvent appends it to the stored array, and sync posts a snapshot of that array, then
 * removes the posted prefix. sendEvent and sync's removal hold the same class-wide lock, so events
 * appended between the post and the removal survive. init must run before any other call.
 */
package jmjou

import api.ApiRequest
import app.storage.EventPreferences
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.PaymentHelper
import model.JsonBacked
import org.json.JSONArray

/**
 * Keeps the SDK's events as a JSON array in EventPreferences until sync posts them to the server.
 */
class EventStore : ObjectFactoryInitializationStrategy {

    private lateinit var objectFactory: ObjectFactory

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean = true

    /**
     * Looked up on each use; the preferences object is cached per factory.
     */
    private val preferences
        get() = objectFactory.get(EventPreferences::class.java).preferences

    fun createEvent(name: String): JsonBacked = objectFactory.get(JsonBacked::class.java).apply {
        put("eventName", name)
        put("timestamp", System.currentTimeMillis())
        put("flowId", ObjectFactory.get("flowId"))
    }

    fun sendEvent(event: JsonBacked) {
        // The read-modify-write is locked on the class, so appends from different threads or
        // instances cannot overwrite one another.
        synchronized(EventStore::class.java) {
            val events = JSONArray(preferences.getString(EVENTS_KEY, null) ?: "[]")
            events.put(event.toJsonObject())
            // commit writes synchronously, so the event is stored before this returns.
            preferences.edit().putString(EVENTS_KEY, events.toString()).commit()
        }
    }

    /**
     * Counts characters of the JSON text: 200,000 is within the limit, 200,001 exceeds it.
     */
    fun exceedsLimit(events: String): Boolean = events.length > MAX_EVENTS_LENGTH

    /**
     * Posts the stored events; once the server takes them they are dropped, and events stored
     * meanwhile stay for the next sync.
     */
    suspend fun sync() {
        // No stored key, or an empty array on the next line, means nothing is posted.
        val events = JSONArray(preferences.getString(EVENTS_KEY, null) ?: return)
        if (events.length() == 0) return
        val response = PaymentHelper.post(objectFactory, ApiRequest.EventsRequest(objectFactory, events))
        // On failure the stored events stay untouched, so the next sync sends them again.
        if (!response.isSuccess) throw Exception("event sync failed: ${response.responseCode}")
        synchronized(EventStore::class.java) {
            val stored = JSONArray(preferences.getString(EVENTS_KEY, null) ?: "[]")
            val rest = JSONArray()
            // Assumes the stored array still starts with the posted events. For example, 3 posted
            // while 2 more arrived leaves indices 3 and 4.
            for (i in events.length() until stored.length()) rest.put(stored.get(i))
            preferences.edit().putString(EVENTS_KEY, rest.toString()).commit()
        }
    }

    companion object {
        /**
         * The preference key under which the event array is kept.
         */
        private const val EVENTS_KEY = "1bca992e"
        private const val MAX_EVENTS_LENGTH = 200_000
    }
}
