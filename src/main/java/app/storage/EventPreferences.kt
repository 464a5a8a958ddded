/*
 * Opens the private "intent_sdk_events" shared preferences when the factory initialises it.
 * EventStore reads and writes its event array through the preferences field.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import jmjou.ObjectFactory

/** The preferences that hold the SDK's events until they are synced. */
class EventPreferences : ObjectFactoryInitializationStrategy {

    /**
     * Set only in init; reading it earlier throws.
     */
    lateinit var preferences: SharedPreferences

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        preferences = objectFactory.getContext().getSharedPreferences("intent_sdk_events", Context.MODE_PRIVATE)
    }

    /**
     * Cached, so one preferences object serves each factory.
     */
    override fun isCachingAllowed(): Boolean = true
}
