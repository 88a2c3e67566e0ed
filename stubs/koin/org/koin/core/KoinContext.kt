// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.core

import org.koin.core.instance.InstanceRegistry
import org.koin.core.instance.InstanceRequest

/** The container: every definition that the started modules declared. */
class KoinContext {
    val instanceRegistry = InstanceRegistry()

    inline fun <reified T : Any> get(): T = instanceRegistry.resolve(InstanceRequest("", T::class))
}
