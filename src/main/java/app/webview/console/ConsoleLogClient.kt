/*
 * Copies JavaScript console output from a WebView into Android's log under the WV_CONSOLE tag.
 * Each console level maps to an Android priority: LOG and TIP to info, ERROR to error, DEBUG to
 * debug, WARNING to warning. Nothing is written while AppLog's shared logger is disabled, and no
 * message is marked as handled.
 */
package app.webview.console

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import app.log.AppLog
import logging.LogMessageFormatter

class ConsoleLogClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Map console level to Android log level
        when (consoleMessage.messageLevel()) {
            // Every branch builds the same line from the message text, its line number and its
            // source id; only the Android priority differs.
            ConsoleMessage.MessageLevel.LOG -> {
                // The shared logger is read once so the enabled check and the tag come from the
                // same instance even if AppLog.logger is reassigned.
                val logger = AppLog.logger
                if (logger.enabled) {
                    Log.i(
                        logger.formatTag("WV_CONSOLE"),
                        LogMessageFormatter.format(
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()
                        )
                    )
                }
            }

            // Script errors go to the error priority so they stand out from ordinary output.
            ConsoleMessage.MessageLevel.ERROR -> {
                val logger = AppLog.logger
                if (logger.enabled) {
                    Log.e(
                        logger.formatTag("WV_CONSOLE"),
                        LogMessageFormatter.format(
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()
                        )
                    )
                }
            }

            ConsoleMessage.MessageLevel.DEBUG -> {
                val logger = AppLog.logger
                if (logger.enabled) {
                    Log.d(
                        logger.formatTag("WV_CONSOLE"),
                        LogMessageFormatter.format(
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()
                        )
                    )
                }
            }

            // Warnings keep their meaning as Android's warning priority.
            ConsoleMessage.MessageLevel.WARNING -> {
                val logger = AppLog.logger
                if (logger.enabled) {
                    Log.w(
                        logger.formatTag("WV_CONSOLE"),
                        LogMessageFormatter.format(
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()
                        )
                    )
                }
            }

            // Android's log has no tip level, so tips are written at info, like LOG.
            ConsoleMessage.MessageLevel.TIP -> {
                val logger = AppLog.logger
                if (logger.enabled) {
                    Log.i(
                        logger.formatTag("WV_CONSOLE"),
                        LogMessageFormatter.format(
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()
                        )
                    )
                }
            }

            else -> Unit
        }
        // Returning false leaves the message unhandled, so the WebView's default console handling
        // still runs.
        return false // do not consume
    }
}
