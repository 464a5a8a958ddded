/*
 * Passes WebView page events on to a WebFragmentListener. Each load error the WebView reports is
 * logged and then handed on with its URL, error text and page title, and each finished page hands
 * on its URL. Navigations are loaded by this client into the same view.
 */
package app.webview.client

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.log.AppLog

class PaymentWebViewClient(@JvmField val paymentWebviewClientCallback: WebFragmentListener) : WebViewClient() {


    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)

        AppLog.logger.log(
            "EazyOTPWebviewClient",
            "WEBVIEW ERROR $error ${request.url}"
        )
        paymentWebviewClientCallback.onReceivedError(
            request.url.toString(),
            error.toString(),
            view.title
        )
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        paymentWebviewClientCallback.onPageLoaded(url)
    }


    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The requested URL is loaded in this view before the base class's answer is returned.
        view.loadUrl(request.url.toString())
        return super.shouldOverrideUrlLoading(view, request)
    }
}
