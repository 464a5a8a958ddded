package paypage

import android.webkit.JavascriptInterface

/** What the checkout page reads from JavaScript: its label, the flow id and the SDK context JSON. */
class PayPageContext {
    private var label: String? = null
    private var flowId: String? = null

    /**
     * Only the getters carry the annotation, so the page can read these values but never set them.
     */
    @get:JavascriptInterface
    var sdkContext: String? = null

    fun setLabel(label: String) {
        this.label = label
    }

    fun setFlowId(flowId: String) {
        this.flowId = flowId
    }

    @JavascriptInterface
    fun getLabel(): String? = label

    @JavascriptInterface
    fun getFlowId(): String? = flowId
}
