package sdkcore

import android.content.Intent
import android.net.Uri
import com.valdano.intent.sdk.api.UPIApplicationInfo
import jmjou.ObjectFactory

object SdkServiceLocator {
    /** The installed apps that can pay a upi://pay link. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun upiApplications(objectFactory: ObjectFactory): MutableList<UPIApplicationInfo> {
        val packageManager = objectFactory.getContext().packageManager
        // Several activities in one package give one entry through distinct. The label falls back
        // to the package name when applicationInfo is missing.
        return packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .map { packageName ->
                val info = packageManager.getPackageInfo(packageName, 0)
                UPIApplicationInfo(
                    packageName,
                    info.applicationInfo?.loadLabel(packageManager)?.toString() ?: packageName,
                    info.versionCode.toLong(),
                )
            }
            .toMutableList()
    }
}
