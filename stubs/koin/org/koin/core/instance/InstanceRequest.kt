// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.core.instance

import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/**
 * What to resolve. [parameters] is typed as its compiled form (a plain Function0) because decompiled callers
 * pass `() -> Any?` and `Function0<*>`; it returns the ParameterList handed to the definition.
 */
data class InstanceRequest(
    val name: String?,
    val clazz: KClass<*>,
    val scope: Scope? = null,
    val parameters: (() -> Any?)? = null
)
