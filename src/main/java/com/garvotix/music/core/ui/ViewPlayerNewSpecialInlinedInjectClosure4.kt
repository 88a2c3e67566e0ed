/*
 * Supplier that resolves the PlayerController through the component's Koin registry. The lookup
 * uses the name, scope and parameter definition fixed when it was built.
 */
package com.garvotix.music.core.ui

import com.garvotix.music.core.player.PlayerController
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class ViewPlayerNewSpecialInlinedInjectClosure4(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> PlayerController {
    override fun invoke(): PlayerController {
        // Invoking this repeats the registry lookup each time, so callers get whatever Koin's
        // definition hands back.
        return component.getKoin().instanceRegistry.resolve<PlayerController>(InstanceRequest(name, PlayerController::class, scope, parameters))
    }
}
