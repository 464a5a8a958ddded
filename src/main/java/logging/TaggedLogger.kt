package logging

import android.util.Log

/**
 * Logs under the SDK's tag prefix, and nothing at all when it is not enabled.
 */
class TaggedLogger(@JvmField val enabled: Boolean) {

    /**
     * For example, the tag "Net" becomes "IntentSDK:Net".
     */
    fun formatTag(tag: String): String = "IntentSDK:$tag"

    /**
     * The enabled flag is fixed at construction, so switching logging needs a new logger.
     */
    fun log(tag: String, message: String) {
        if (enabled) Log.i(formatTag(tag), message)
    }

    fun debug(tag: String, message: String) {
        if (enabled) Log.d(formatTag(tag), message)
    }

    fun error(tag: String, message: String) {
        if (enabled) Log.e(formatTag(tag), message)
    }
}
