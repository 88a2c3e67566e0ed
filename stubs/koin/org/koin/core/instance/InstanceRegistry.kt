// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.core.instance

import org.koin.core.parameter.ParameterList
import kotlin.reflect.KClass

/** Definitions by the class they were declared for; a single is made once, a factory on every request. */
class InstanceRegistry {
    private val definitions = HashMap<KClass<*>, Bean>()

    fun declare(clazz: KClass<*>, single: Boolean, definition: (ParameterList) -> Any) {
        definitions[clazz] = Bean(single, definition)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> resolve(request: InstanceRequest): T {
        val bean = definitions[request.clazz] ?: error("No Koin definition found for ${request.clazz.java.name}")
        return bean.get(request.parameters?.invoke() as ParameterList? ?: ParameterList()) as T
    }

    private class Bean(val single: Boolean, val definition: (ParameterList) -> Any) {
        private var instance: Any? = null

        fun get(parameters: ParameterList): Any =
            if (single) synchronized(this) { instance ?: definition(parameters).also { instance = it } }
            else definition(parameters)
    }
}
