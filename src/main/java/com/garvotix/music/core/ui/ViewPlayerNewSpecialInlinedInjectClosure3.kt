/*
 * Supplier that resolves the Prefs instance from the component's Koin registry, using the stored
 * name, scope and parameters.
 */
package com.garvotix.music.core.ui

import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class ViewPlayerNewSpecialInlinedInjectClosure3(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> Prefs {
    override fun invoke(): Prefs {
        // Navigation::class-style class tokens select the definition; here Prefs::class is
        // combined with the name and optional scope.
        return component.getKoin().instanceRegistry.resolve<Prefs>(InstanceRequest(name, Prefs::class, scope, parameters))
    }
}
