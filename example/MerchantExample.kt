package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payments.web.WebFragment
import stubs.PaymentServerStandIn

/**
 * The host app's part, run under Robolectric (`mvn -B -q test -Pexample`): a checkout page and a UPI
 * intent payment against the payment server stand-in, printing what the merchant receives.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantExample {

    class MerchantActivity : Activity() {
        @Deprecated("as the merchant's code overrides it")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // data is null when the screen finished without a result intent, and then extras
            // prints as null.
            val extras = data?.extras?.keySet()?.associateWith { data.extras!!.get(it) }
            println("merchant got requestCode=$requestCode resultCode=$resultCode data=$extras")
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() = PaymentServerStandIn().use { server ->
        // the host app's manifest names the server; a UPI app is installed
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("com.valdano.android.sdk.BaseUrl", server.baseUrl) }
        val upiApp = ComponentName("com.example.upi", "com.example.upi.PayActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(upiApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(upiApp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
        println("init: " + PhonePeKt.init(app, "MERCHANT1", "flow-1", appId = "app-1"))
        // setup takes the activity through to resumed, so it can start activities for a result.
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()

        PhonePeKt.startCheckoutPage(merchant, "order-token-1", "order-1", 100)
        // The fragment appears only after the payment call answers; until then answer returns
        // false and pay keeps looping.
        pay(merchant) { screen ->
            val fragment = screen.supportFragmentManager.findFragmentById(R.id.container) as WebFragment?
                ?: return@pay false
            val webView = shadowOf(fragment.webView)
            println("checkout page: ${webView.lastLoadedUrl}")
            // the page's JavaScript ends the payment through the bridge
            (webView.getJavascriptInterface("NativeSDK") as BridgeHandler).onTransactionComplete("""{"status":"PAID"}""")
            true
        }

        PhonePeKt.startTransaction(merchant, TransactionRequest("order-2", "order-token-2", UpiIntentPaymentMode("com.example.upi")), 200)
        pay(merchant) { screen ->
            val opened = shadowOf(screen).nextStartedActivityForResult ?: return@pay false
            println("payment app opened: ${opened.intent.dataString}")
            // Robolectric stands in for the UPI app: it answers with its result
            shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
            true
        }
    }

    /** Starts the payment screen the merchant asked for, plays the other side, returns its result. */
    private fun pay(merchant: MerchantActivity, answer: (B2bPgActivity) -> Boolean) {
        // The payment screen that the SDK started from the merchant, waiting for a result.
        val started = shadowOf(merchant).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(B2bPgActivity::class.java, started.intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Loops until answer succeeds and the screen is finishing, or 10 seconds pass. answer may
        // run again after returning true, while the screen is not yet finishing.
        while (!(answer(screen) && screen.isFinishing) && System.currentTimeMillis() < deadline) {
            // Idling runs posted main-thread work such as runOnUiThread and LiveData updates; the
            // sleep gives the IO thread's call time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Even after a timeout, whatever result the screen holds goes to the merchant's
        // onActivityResult.
        shadowOf(merchant).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }
}
