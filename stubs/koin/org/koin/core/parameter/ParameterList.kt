// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.core.parameter

/** The values handed to a definition when it is resolved. */
class ParameterList(vararg val values: Any?) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(index: Int): T = values[index] as T
}

typealias ParameterDefinition = () -> ParameterList

typealias ParametersDefinition = () -> ParameterList

fun emptyParameterDefinition(): ParameterDefinition = { ParameterList() }
