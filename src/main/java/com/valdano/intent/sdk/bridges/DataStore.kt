/*
 * Gives the page a string map it can write and read by key through a JavaScript interface. The
 * instance is cached per factory, so every reader of that factory sees the same values.
 */
package com.valdano.intent.sdk.bridges

import android.webkit.JavascriptInterface
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import jmjou.ObjectFactory
import java.util.concurrent.ConcurrentHashMap

/** NativeStore: values the web page keeps in the SDK while the payment screen lives. */
class DataStore : ObjectFactoryInitializationStrategy {
    /**
     * A concurrent map, because page calls through a JavaScript interface arrive off the UI
     * thread.
     */
    private val values = ConcurrentHashMap<String, String>()

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {}

    override fun isCachingAllowed(): Boolean = true

    @JavascriptInterface
    fun put(key: String, value: String?) {
        // The map cannot hold null, so a null value removes the key; a later get then returns
        // null, as it does for a key never put.
        if (value == null) values.remove(key) else values[key] = value
    }

    @JavascriptInterface
    fun get(key: String): String? = values[key]
}
