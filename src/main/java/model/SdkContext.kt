/*
 * Fills a JsonBacked with the merchant, app, flow and environment values from the shared store
 * plus the OS version. It travels through a parcel as its JSON text.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import jmjou.ObjectFactory
import org.json.JSONObject

/**
 * What the session knows of the merchant and this run, sent with each request.
 */
class SdkContext : JsonBacked(), Parcelable {

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        super.init(objectFactory, initializationBundle)
        // A key missing from the store yields null, and JSONObject.put with null removes the key,
        // so the JSON then has no entry for it.
        put("merchantId", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
        put("appId", ObjectFactory.get("com.valdano.android.sdk.AppId"))
        put("flowId", ObjectFactory.get("flowId"))
        put("environment", ObjectFactory.get("merchantSdkEnv")?.toString())
        put("os", "Android")
        put("osVersion", android.os.Build.VERSION.SDK_INT)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toJsonString())

    companion object CREATOR : Parcelable.Creator<SdkContext> {
        // A restored instance skips init, so objectFactory stays unset and only the JSON comes
        // back.
        override fun createFromParcel(source: Parcel): SdkContext = SdkContext().apply { json = JSONObject(source.readString()!!) }

        override fun newArray(size: Int): Array<SdkContext?> = arrayOfNulls(size)
    }
}
