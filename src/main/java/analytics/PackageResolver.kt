package analytics

import android.content.pm.PackageManager
import jmjou.ObjectFactory

object PackageResolver {
    /** The payment app that PPE intent payments open. */
    const val PAYMENT_APP_PACKAGE = "com.valdano.app"

    /** The payment app's package when it is installed, else null and any UPI app may answer. */
    @JvmStatic
    fun getTargetPackage(objectFactory: ObjectFactory): String? = try {
        // Only the lookup matters: it throws NameNotFoundException when the package is not
        // installed.
        objectFactory.getContext().packageManager.getPackageInfo(PAYMENT_APP_PACKAGE, 0)
        PAYMENT_APP_PACKAGE
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
