/*
 * Supplier that fetches the Navigation object from Koin through the component. It reuses the name,
 * scope and parameter definition given at construction.
 */
package com.garvotix.music.core.ui

import com.garvotix.music.core.util.Navigation
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class ViewPlayerNewSpecialInlinedInjectClosure2(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> Navigation {
    override fun invoke(): Navigation {
        // The resolve happens on each invocation, so a missing definition fails at call time, not
        // when the supplier is created.
        return component.getKoin().instanceRegistry.resolve<Navigation>(InstanceRequest(name, Navigation::class, scope, parameters))
    }
}
