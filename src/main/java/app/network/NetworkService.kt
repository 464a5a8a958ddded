/*
 * Gives the SDK one HTTP client, taken from the factory in init and used by both post forms. The
 * suspend form runs the blocking call on Dispatchers.IO. The callback form hands the same client
 * to NetworkRequestTask.
 */
package app.network

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import jmjou.ObjectFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts the SDK's requests through the factory's HttpRequestBuilder. */
class NetworkService : ObjectFactoryInitializationStrategy {

    /**
     * Either post before init throws UninitializedPropertyAccessException.
     */
    private lateinit var client: HttpRequestBuilder

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        client = objectFactory.get(HttpRequestBuilder::class.java)
    }

    /**
     * The instance is cached, so every user of a factory shares one client.
     */
    override fun isCachingAllowed(): Boolean = true

    suspend fun post(url: String, body: String, headers: Map<String, String>, enableLogging: Boolean): NetworkResponseV2 =
        withContext(Dispatchers.IO) { client.execute(url, body, headers, enableLogging) }

    /** Answers the callback on the main thread. */
    @Suppress("DEPRECATION")
    fun post(url: String, headers: Map<String, String>, body: String, callback: ResponseCallback?) {
        NetworkRequestTask(client, url, headers, body, callback).execute()
    }
}
