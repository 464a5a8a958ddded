/*
 * Asks the event store to sync its events, logging and swallowing any exception instead of
 * propagating it.
 */
package app.core

import app.log.AppLog
import core.SdkSession
import jmjou.EventStore

internal suspend fun syncEvents() {
    try {
        AppLog.info("PpeInternal", "syncing events", null)
        SdkSession.requireObjectFactory().get(EventStore::class.java).sync()
    } catch (e: Exception) {
        AppLog.info("PpeInternal", "failure in event api", e)
    }
}
