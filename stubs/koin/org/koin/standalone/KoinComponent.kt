// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.standalone

import org.koin.core.KoinContext

/** The context that startKoin made; empty until then. */
object StandAloneContext {
    var koinContext = KoinContext()
}

interface KoinComponent {
    fun getKoin(): KoinContext = StandAloneContext.koinContext
}

inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { get<T>() }

inline fun <reified T : Any> KoinComponent.get(): T = getKoin().get()
