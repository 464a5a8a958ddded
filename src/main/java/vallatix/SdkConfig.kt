/*
 * Reads SDK configuration JSON and offers its dataForSdk section as a typed SdkData. The companion
 * fetches the stored configuration string from ObjectFactory under KEY, parses it, and reports
 * whether its data marks tokens as OAuth.
 */
package vallatix

import jmjou.ObjectFactory
import jsonmodel.BaseConfig
import model.JsonBacked
import org.json.JSONObject
import java.util.ArrayList

class SdkConfig : BaseConfig() {

    @JvmField
    var items: ArrayList<*>? = null

    val sdkData: SdkData
        get() {
            // When dataForSdk is absent a new SdkData is serialized instead, so the getter still
            // builds an object.
            val data = this["dataForSdk"] as JSONObject? ?: SdkData()
            return JsonBacked.fromJsonString(
                data.toString(),
                objectFactory,
                SdkData::class.java
            )!!
        }

    companion object {
        /** Where SdkSession.register keeps the configuration the server gave. */
        internal const val KEY = "sdkConfig"

        /** Whether the server's configuration says tokens are OAuth tokens. */
        @JvmStatic
        fun isOAuth(objectFactory: ObjectFactory): Boolean {
            // If fromJsonString gives null, the answer is false.
            val config = fromJsonString(ObjectFactory.get(KEY) as String?, objectFactory, SdkConfig::class.java) ?: return false
            // Only a Boolean true counts; a missing key or the string "true" yields false.
            return config.sdkData["isOAuth"] == true
        }
    }
}
