/*
 * Supplier that produces a LocalBroadcastManager from the Koin instance registry reached through
 * the given component. The name, scope and parameters are fixed when the supplier is built.
 */
package com.garvotix.music.core.ui

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class ViewPlayerNewSpecialInlinedInjectClosure(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> LocalBroadcastManager {
    override fun invoke(): LocalBroadcastManager {
        // Every call makes a new resolve request keyed by name, class, scope and parameters, so
        // the lookup happens when invoked rather than at construction.
        return component.getKoin().instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest(name, LocalBroadcastManager::class, scope, parameters))
    }
}
