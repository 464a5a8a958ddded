package jmjou

import android.content.Context
import android.os.Parcelable
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import model.JsonBacked
import java.util.Collections

/**
 * Makes the SDK's objects and holds the values the SDK shares. The values and the application
 * context are process wide, so a factory that went through a parcel sees the same ones.
 */
@Parcelize
class ObjectFactory() : Parcelable {

    /**
     * The application context is kept so that no activity is held by the shared field. Each
     * factory built with a context replaces it for every factory in the process.
     */
    constructor(context: Context) : this() {
        ObjectFactory.context = context.applicationContext
    }

    /**
     * Each factory has its own cache, and the cache is not parcelled. A factory rebuilt from a
     * parcel starts with an empty cache.
     */
    @IgnoredOnParcel
    internal val cache: MutableMap<Class<*>, Any> = Collections.synchronizedMap(HashMap())

    /**
     * Throws when no factory in this process has been built with a context.
     */
    fun getContext(): Context = context!!

    fun get(key: String): Any? = Companion.get(key)

    operator fun <T> get(cls: Class<T>): T = get(cls, null)

    /**
     * A new instance of cls; a strategy is initialised with the bundle and kept when it allows
     * caching.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(cls: Class<T>, initializationBundle: InitializationBundle?): T {
        // A cached instance is returned as it is. It is not initialised again and never sees this
        // call's bundle.
        cache[cls]?.let { return it as T }
        val constructor = cls.getDeclaredConstructor()
        // Lets private and internal no-argument constructors run. A class without one throws
        // NoSuchMethodException.
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.init(this, initializationBundle)
            // Only strategies that allow caching are stored. Every other class gets a new instance
            // on each call.
            if (instance.isCachingAllowed()) {
                cache[cls] = instance
            }
        }
        return instance
    }

    fun jsonBacked(status: String): JsonBacked = get(JsonBacked::class.java).apply { put("status", status) }

    class InitializationBundle {
        private val values = HashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            values[key] = value
        }

        /**
         * A key put with null returns null, not defaultValue.
         */
        fun get(key: String, defaultValue: Any?): Any? = if (values.containsKey(key)) values[key] else defaultValue
    }

    /** Names objects in the shared store, where any factory can read them. */
    class Registry {
        fun put(key: String, value: Any?) = ObjectFactory.put(key, value)
    }

    class Store {
        val objects: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
    }

    companion object {
        var context: Context? = null

        @JvmField
        val store = Store()

        fun put(key: String, value: Any?) {
            store.objects[key] = value
        }

        fun get(key: String): Any? = store.objects[key]
    }
}
