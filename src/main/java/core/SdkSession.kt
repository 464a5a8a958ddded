package core

import api.ApiRequest
import com.valdano.intent.sdk.api.PhonePeInitException
import jmjou.ObjectFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lifecycle.AppLifecycle
import vallatix.SdkConfig

/** The running SDK session: the ObjectFactory that init made, and the work started with it. */
object SdkSession {

    /**
     * Completed once and never reset, so awaitReady returns at once after the first non-null
     * factory, even if the factory is cleared later.
     */
    private val ready = CompletableDeferred<Unit>()

    @Volatile
    var objectFactory: ObjectFactory? = null
        set(value) {
            field = value
            // complete only takes effect the first time; later values leave ready as it is.
            if (value != null) ready.complete(Unit)
        }

    fun setFlow(objectFactory: ObjectFactory, flowId: String) {
        objectFactory.get(ObjectFactory.Registry::class.java).put("flowId", flowId)
    }

    @Throws(PhonePeInitException::class)
    fun requireObjectFactory(): ObjectFactory =
        objectFactory ?: throw PhonePeInitException("the SDK is not initialised, call PhonePeKt.init first")

    /** Suspends until init has set the session's ObjectFactory. */
    suspend fun awaitReady() = ready.await()

    /**
     * Tells the server of the lifecycle event; its answer is the SDK configuration (SdkConfig),
     * kept for this session, and the answer's body goes to callback.
     */
    fun register(objectFactory: ObjectFactory, event: AppLifecycle.Event, callback: (String) -> Unit) {
        // Runs on an IO thread, and callback is called there whether or not the call succeeded.
        CoroutineScope(Dispatchers.IO).launch {
            val response = PaymentHelper.post(objectFactory, ApiRequest.RegisterRequest(objectFactory, event))
            // Only a successful answer replaces the stored configuration; after a failed one,
            // whatever was stored before stays.
            if (response.isSuccess) ObjectFactory.put(SdkConfig.KEY, response.responseBody)
            callback(response.responseBody)
        }
    }

    suspend fun syncInit() = app.core.checkLocalEventSizeLimit()

    suspend fun syncEvents() = app.core.syncEvents()
}
