package app.webview.client

/** What PaymentWebViewClient tells the fragment that shows the page. */
interface WebFragmentListener {
    /**
     * url is the page that failed, and title may be absent.
     */
    fun onReceivedError(url: String, error: String, title: String?)

    fun onPageLoaded(url: String)
}
