package util

import app.log.AppLog

/** Counts the back presses on a payment screen. */
class BackPressHelper {
    /**
     * Only ever grows and is never reset, so it counts for the helper's whole life.
     */
    var count = 0
        private set

    fun handle() {
        count++
        AppLog.logger.log("BackPressHelper", "back pressed $count time(s)")
    }
}
