/*
 * Waits for the SDK session, then clears the stored event preferences when the event store says
 * their payload exceeds its limit, and reports that flush as an event.
 */
package app.core

import app.log.AppLog
import core.SdkSession
import jmjou.EventStore
import app.storage.EventPreferences

internal suspend fun checkLocalEventSizeLimit() {
    SdkSession.awaitReady()
    try {
        val preferences = SdkSession.requireObjectFactory().get(EventPreferences::class.java).preferences
        val events = preferences.getString("1bca992e", null)
        if (events == null || events.isBlank()) {
            return // no events !! so we won't flush any events.
        }
        val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
        val exceedsLimit = eventStore.exceedsLimit(events)
        if (exceedsLimit) {
            AppLog.info("PpeInternal", "flushing all events", null)
            // Clears every key in these preferences, not just the event payload; commit writes
            // synchronously.
            preferences.edit().clear().commit()
            // A failed flush notification is only logged; the flush itself stands.
            try {
                eventStore.sendEvent(eventStore.createEvent("SDK_EVENTS_FLUSHED"))
            } catch (e2: Exception) {
                AppLog.logger.debug("EventDebug", "error in send event")
            }
        }
    } catch (e: Exception) {
        // Failures after the session is ready are logged and swallowed here rather than thrown.
        AppLog.info("PpeInternal", "failure while checking local event size limit", e)
    }
}
