package api

import app.network.NetworkConfig
import jmjou.ObjectFactory
import lifecycle.AppLifecycle
import model.JsonBacked
import model.SdkContext
import org.json.JSONArray
import url.UrlBuilder

/** A request that PaymentHelper posts to the payment server. */
sealed class ApiRequest(val objectFactory: ObjectFactory, private val path: String) {

    /**
     * The sub-path depends on the environment: /apis/b2b-pg for the UAT ones, /apis/pg otherwise.
     */
    fun url(): String = UrlBuilder.buildUrl(objectFactory, NetworkConfig.getB2bPgApiSubPath(objectFactory), path)

    /**
     * Every request carries flowId and sdkContext. flowId is read when the body is built, not when
     * the request is created.
     */
    open fun body(): JsonBacked = objectFactory.get(JsonBacked::class.java).apply {
        put("flowId", ObjectFactory.get("flowId"))
        put("sdkContext", objectFactory.get(SdkContext::class.java).toJsonObject())
    }

    /** The checkout page's label for the running transaction. */
    class PayPageRequest(objectFactory: ObjectFactory) : ApiRequest(objectFactory, "/checkout/v2/sdk/pay-page")

    /** What the server knows of a sub-entity, such as whether one-click pay is possible for an amount. */
    class SubEntityRequest(objectFactory: ObjectFactory, val subEntityId: String, val version: Long) :
        ApiRequest(objectFactory, "/payments/v2/sdk/sub-entity") {
        /**
         * Subclasses call super.body() first, so these keys are added next to flowId and
         * sdkContext.
         */
        override fun body(): JsonBacked = super.body().apply {
            put("subEntityId", subEntityId)
            put("version", version)
        }
    }

    /** Tells the server of a lifecycle event; the answer is the SDK configuration. */
    class RegisterRequest(objectFactory: ObjectFactory, val event: AppLifecycle.Event) :
        ApiRequest(objectFactory, "/v2/sdk/register") {
        /**
         * The event is sent by its enum name.
         */
        override fun body(): JsonBacked = super.body().apply { put("event", event.name) }
    }

    /** The stored events, for the server to take. */
    class EventsRequest(objectFactory: ObjectFactory, val events: JSONArray) : ApiRequest(objectFactory, "/v2/sdk/events") {
        /**
         * The events are sent as one array, in the order they were stored.
         */
        override fun body(): JsonBacked = super.body().apply { put("events", events) }
    }
}
