/*
 * Resolves a PlayerController from the receiver's Koin instance registry, using the name, scope
 * and parameters captured at construction.
 */
package com.garvotix.music.core.holder

import com.garvotix.music.core.player.PlayerController
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class PlayerTracklistHolderSpecialInlinedInjectClosure(
    private val receiver: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> PlayerController {

    override fun invoke(): PlayerController {
        val koin = receiver.getKoin()
        // Nothing is cached here, so every invoke asks the registry again.
        val resolve = koin.instanceRegistry.resolve<PlayerController>(
            InstanceRequest(
                name,
                PlayerController::class,
                scope,
                parameters
            )
        )
        return resolve
    }
}
