/*
 * Routes app logging through one shared, replaceable TaggedLogger: info writes straight to
 * Android's info log only while that logger is enabled, while log and debug hand the message to
 * the logger itself.
 */
package app.log

import android.util.Log
import logging.TaggedLogger

object AppLog {

    @JvmField
    var logger = TaggedLogger(false)

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, exception: Exception? = null) {
        // Reading the field once keeps the enabled check and tag formatting on the same logger
        // even if it is reassigned meanwhile.
        val logger = logger
        if (logger.enabled) {
            if (exception != null) {
                Log.i(logger.formatTag(tag), message, exception)
            } else {
                Log.i(logger.formatTag(tag), message)
            }
        }
    }

    @JvmStatic
    fun log(tag: String, message: String, exception: Exception? = null) {
        logger.log(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        logger.debug(tag, message)
    }

    @JvmStatic
    fun logObjectFactory(message: String) {
        info("ObjectFactory", message, null)
    }
}
