package com.valdano.intent.sdk.core

import jmjou.ObjectFactory

/**
 * A class that ObjectFactory creates and then initialises; a class that allows caching is made once
 * per factory.
 */
interface ObjectFactoryInitializationStrategy {
    /**
     * Called right after creation; initializationBundle may be null.
     */
    fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?)

    fun isCachingAllowed(): Boolean
}
