/*
 * Wraps a JSONObject for objects the ObjectFactory makes. init keeps the factory, and because
 * caching is refused, each factory get returns a fresh object with empty JSON. fromJsonString
 * parses text and puts the parsed object into such an instance.
 */
package model

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import jmjou.ObjectFactory
import org.json.JSONObject

/**
 * A JSON object made by the ObjectFactory; subclasses name what the JSON is for.
 */
open class JsonBacked : ObjectFactoryInitializationStrategy {

    lateinit var objectFactory: ObjectFactory

    internal var json = JSONObject()

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    /**
     * False, so the factory does not cache these, and two gets do not share one JSON object.
     */
    override fun isCachingAllowed(): Boolean = false

    fun put(key: String, value: Any?) {
        json.put(key, value)
    }

    operator fun get(key: String): Any? = json.opt(key)

    fun toJsonString(): String = json.toString()

    fun toJsonObject(): JSONObject = json

    override fun toString(): String = toJsonString()

    companion object {
        /** Null when the text is not a JSON object. */
        @JvmStatic
        fun <T : JsonBacked> fromJsonString(text: String?, objectFactory: ObjectFactory, cls: Class<T>): T? {
            val json = try {
                JSONObject(text ?: return null)
            } catch (e: Exception) {
                return null
            }
            // Making the instance through the factory runs init first; the parsed JSON then
            // replaces its empty one.
            return objectFactory.get(cls).also { it.json = json }
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> JSONObject?.getOrNull(key: String): T? = this?.opt(key) as T?
    }
}
