package model

import android.content.Intent
import org.json.JSONObject

/**
 * The extras a payment app returned, as JSON.
 */
class ResultData(private val extras: JSONObject) {

    override fun toString(): String = extras.toString()

    companion object {
        /** Null when the app returned no extras. */
        @JvmStatic
        fun parse(intent: Intent?): ResultData? {
            // An intent without extras gives null, not an empty result.
            val bundle = intent?.extras ?: return null
            val json = JSONObject()
            for (key in bundle.keySet()) {
                @Suppress("DEPRECATION")
                json.put(key, JSONObject.wrap(bundle.get(key)))
            }
            return ResultData(json)
        }
    }
}
