// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.dsl.context

import org.koin.core.KoinContext
import org.koin.core.parameter.ParameterList

/** The receiver of a module's block: declares definitions and resolves their dependencies. */
class ModuleDefinition(val koinContext: KoinContext) {

    inline fun <reified T : Any> factory(noinline definition: (ParameterList) -> T) =
        koinContext.instanceRegistry.declare(T::class, false, definition)

    inline fun <reified T : Any> single(noinline definition: (ParameterList) -> T) =
        koinContext.instanceRegistry.declare(T::class, true, definition)

    inline fun <reified T : Any> get(): T = koinContext.get()
}
