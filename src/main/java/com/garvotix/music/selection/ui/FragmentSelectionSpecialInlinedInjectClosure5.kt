/*
 * Provides a PlayerController instance from the Koin container of the given component callbacks.
 * Each call to invoke builds an instance request for PlayerController from the stored qualifier
 * name, scope and parameter definition and returns what the instance registry resolves.
 */
package com.garvotix.music.selection.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.player.PlayerController
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentSelectionSpecialInlinedInjectClosure5(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : Function0<PlayerController> {
    override fun invoke(): PlayerController =
        callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(
                name,
                PlayerController::class, scope, parameters
            )
        )
}
