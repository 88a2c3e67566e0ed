// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

/** Starts a new context holding the application (as Context and Application) and the modules' definitions. */
fun Application.startKoin(application: Application, modules: List<Module>) {
    val context = KoinContext()
    context.instanceRegistry.declare(Context::class, true) { application }
    context.instanceRegistry.declare(Application::class, true) { application }
    modules.forEach { it(context) }
    StandAloneContext.koinContext = context
}

fun ComponentCallbacks.getKoin(): KoinContext = StandAloneContext.koinContext

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { get<T>() }

inline fun <reified T : Any> ComponentCallbacks.get(): T = getKoin().get()
