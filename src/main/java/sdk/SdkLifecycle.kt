package sdk

import core.SdkSession
import jmjou.ObjectFactory

/** Ties a payment screen's ObjectFactory to the session. */
object SdkLifecycle {
    /** A screen restored after the process was gone brings the session its factory back. */
    @JvmStatic
    fun attach(objectFactory: ObjectFactory) {
        // An existing session factory is kept; only a missing one is filled in.
        if (SdkSession.objectFactory == null) SdkSession.objectFactory = objectFactory
    }

    /** Drops the objects the factory made for the screen. */
    @JvmStatic
    fun release(objectFactory: ObjectFactory) {
        // Clears only this factory's cache. The shared store is left as it is.
        objectFactory.cache.clear()
    }
}
