package url

import android.content.pm.PackageManager
import jmjou.ObjectFactory

/**
 * Builds the SDK's URLs on the server that the host app names in its manifest:
 * `<meta-data android:name="com.valdano.android.sdk.BaseUrl" android:value="http://host:port" />`.
 * Without it the URL has no server and the call fails like any failed call.
 */
object UrlBuilder {
    const val BASE_URL_KEY = "com.valdano.android.sdk.BaseUrl"

    @JvmStatic
    fun buildUrl(objectFactory: ObjectFactory, prefix: String, path: String): String {
        val context = objectFactory.getContext()
        // GET_META_DATA is required; without it metaData is null.
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        return "${metaData?.getString(BASE_URL_KEY) ?: ""}$prefix$path"
    }
}
