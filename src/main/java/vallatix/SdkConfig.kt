package vallatix

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import jsonmodel.BaseConfig
import jsonmodel.JsonBacked
import org.json.JSONObject
import java.util.ArrayList

class SdkConfig : BaseConfig() {

    @JvmField
    var items: ArrayList<*>? = null

    val sdkData: SdkData
        get() {
            // When "dataForSdk" is missing, an empty SdkData is serialised instead, so the getter
            // still returns an instance.
            val data = this["dataForSdk"] as JSONObject? ?: SdkData()
            val strategy: ObjectFactoryInitializationStrategy = JsonBacked.fromJsonString(
                data.toString(),
                objectFactory,
                SdkData::class.java
            )
            // The cast fails at runtime if fromJsonString builds anything other than SdkData.
            return strategy as SdkData
        }
}
