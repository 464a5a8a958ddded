/*
 * Keeps the ObjectFactory given to init and the NetworkService resolved from it; both fields are
 * lateinit, so reading them earlier throws UninitializedPropertyAccessException.
 */
package payments.strategy

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import jmjou.ObjectFactory
import app.network.NetworkService

internal class ApiServiceStrategy : ObjectFactoryInitializationStrategy {
    override fun isCachingAllowed() = true
    
    lateinit var objectFactory: ObjectFactory
    lateinit var apiService: NetworkService

    override fun init(
        objectFactory: ObjectFactory,
        config: ObjectFactory.InitializationBundle?,
    ) {
        // Both fields stay unset until init runs.
        this.apiService = objectFactory.get(NetworkService::class.java)
        // Set only after the lookup succeeds, so if get throws, neither field is assigned.
        this.objectFactory = objectFactory
    }
}
