package bridge

/** What the web page's bridge asks of the payment screen. */
interface BridgeCallback {
    /**
     * Bridge calls can arrive off the main thread, so implementations move UI work onto it.
     */
    fun onTransactionComplete(paymentResponse: String?)

    /** Answers the page: calls its callback with these values. */
    fun onBridgeCallBack(callback: String?, objId: String?, deviceId: String?, context: String?, response: String?)

    fun invokeAppIntent(context: String?, intentUrl: String, pkg: String?, callback: String?)

    fun requestSubEntity(context: String?, subEntityId: String, version: Long, callback: String?)
}
