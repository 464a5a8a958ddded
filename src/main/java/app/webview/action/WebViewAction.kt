/*
 * A closed set of WebView commands: reload, go back, or run a JavaScript string.
 */
package app.webview.action

sealed class WebViewAction {
    object RefreshAction : WebViewAction()
    object GoBackAction : WebViewAction()
    data class EvaluateJS(@JvmField val javaScript: String) : WebViewAction()
}
