/*
 * Hosts a payment page in a PhWebView. onViewCreated reads the ObjectFactory from the
 * "data_factory" argument and resolves a BridgeHandler and DataStore from it. It registers these,
 * a PayPageContext and the FakeWebBridgeHandler as JavaScript interfaces, then loads the "URL"
 * argument. Scripts to evaluate arrive as actions on the activity-scoped WebViewModel and run on
 * the UI thread. onStop and onDestroy use webView, and onDestroy removes the interfaces and
 * releases the factory through SdkLifecycle, so both need onViewCreated to have run first.
 */
package payments.web

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.bridges.DataStore
import com.valdano.intent.sdk.bridges.FakeWebBridgeHandler
import com.valdano.intent.sdk.widgets.PhWebView
import jmjou.ObjectFactory
import model.SdkContext
import sdk.SdkLifecycle
import app.webview.console.ConsoleLogClient
import viewmodel.WebViewModel
import app.webview.action.WebViewAction
import app.log.AppLog
import app.webview.client.PaymentWebViewClient
import app.webview.client.WebFragmentListener
import app.webpayment.WebPaymentActivity
import paypage.PayPageContext

class WebFragment : Fragment(), WebFragmentListener {

    lateinit var webViewModel: WebViewModel
    lateinit var dataStore: DataStore
    lateinit var bridgeHandler: BridgeHandler
    @JvmField
    val fakeBridgeHandler: FakeWebBridgeHandler = FakeWebBridgeHandler()
    lateinit var objectFactory: ObjectFactory

    companion object {
        /**
         * Only EvaluateJS actions do anything; every other WebViewAction is ignored.
         */
        fun handleState(webFragment: WebFragment, action: WebViewAction) {
            if (action is WebViewAction.EvaluateJS) {
                webFragment.evaluateOnUiThread(action.javaScript)
            }
        }

        /**
         * The empty callback discards whatever value the script returns.
         */
        private fun evaluateScript(webFragment: WebFragment, javaScript: String) {
            webFragment.webView.evaluateJavascript(
                javaScript,
            ) { }
        }

        @JvmField
        var instanceCount = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    lateinit var webView: PhWebView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = requireView().findViewById(R.id.webView)
        // If "data_factory" is absent, the cast of null to the non-null type throws here.
        objectFactory = arguments?.getParcelable<ObjectFactory>("data_factory") as ObjectFactory
        // Scoping to the activity shares one WebViewModel with the host activity and its other
        // fragments.
        webViewModel = ViewModelProvider(requireActivity()).get(WebViewModel::class.java)

        // The same bundle goes to both lookups below, so the bridge callback added next reaches
        // the BridgeHandler and the DataStore alike.
        val additionalInitData = objectFactory.get(ObjectFactory.InitializationBundle::class.java)

        // The host activity is added as the callback only when it is a WebPaymentActivity;
        // otherwise the bundle is passed on without it.
        if (activity is WebPaymentActivity) {
            additionalInitData.put(
                "bridgeCallback",
                activity,
            )
        }
        bridgeHandler = objectFactory.get(
            BridgeHandler::class.java,
            additionalInitData,
        )

        dataStore = objectFactory.get(
            DataStore::class.java,
            additionalInitData,
        )

        // mixedContentMode exists from API 21. NEVER_ALLOW blocks HTTP resources inside an HTTPS
        // page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.webChromeClient = ConsoleLogClient()

        // A fresh PayPageContext is used when the factory has none under "payPageContext". It gets
        // the SdkContext JSON before being exposed to the page.
        val payPageContext = (objectFactory.get("payPageContext") as PayPageContext?) ?: PayPageContext()
        payPageContext.sdkContext =
            objectFactory.get(SdkContext::class.java).toJsonString()
        // All interfaces are added before loadUrl, so the loaded page can already call them.
        webView.addJavascriptInterface(payPageContext, "PayPageContext")

        webView.addJavascriptInterface(dataStore, "NativeStore")
        webView.addJavascriptInterface(bridgeHandler, "NativeSDK")
        webView.addJavascriptInterface(fakeBridgeHandler, "SMSManager")
        webView.addJavascriptInterface(fakeBridgeHandler, "PermissionManager")

        webView.webViewClient = PaymentWebViewClient(this)
        // Passing true also clears the disk cache, not just memory.
        webView.clearCache(true)
        // Restores the history saved in onSaveInstanceState on recreation. loadUrl below still
        // runs afterwards.
        savedInstanceState?.let {
            webView.restoreState(it)
        }
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed.
        webViewModel.actions.observe(viewLifecycleOwner) {
            handleState(this, it)
        }
        val url = arguments?.getString("URL")
        webView.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        webView.loadUrl(url)
    }

    override fun onStop() {
        webView.removeAllViews()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Only the tag and event name are logged; url, error and title are dropped.
     */
    override fun onReceivedError(url: String, error: String, title: String?) {
        AppLog.logger.log("WebFragment", "onReceivedError")
    }

    override fun onPageLoaded(url: String) {
    }

    override fun onDestroy() {
        webView.removeAllViews()
        webView.stopLoading()
        webView.webChromeClient = null

        // These names match those registered in onViewCreated.
        webView.removeJavascriptInterface("NativeSDK")
        webView.removeJavascriptInterface("NativeStore")
        webView.removeJavascriptInterface("SMSManager")
        webView.removeJavascriptInterface("PermissionManager")
        webView.removeJavascriptInterface("PayPageContext")

        webView.clearHistory()
        webView.destroy()
        // The factory is released only after the web view is destroyed.
        SdkLifecycle.release(objectFactory)
        super.onDestroy()
    }

    fun evaluateOnUiThread(script: String) {
        // runOnUiThread runs the script at once on the UI thread, or posts it there from any other
        // thread.
        requireActivity().runOnUiThread {
            evaluateScript(this, script)
        }
    }
}
