/*
 * Resolves a LocalBroadcastManager through the receiver's Koin instance registry, using the name,
 * scope and parameters fixed at construction; calling the object as a function performs the
 * lookup.
 */
package com.garvotix.music.core.holder

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class PlayerTracklistHolderSpecialInlinedInjectClosure2(
    private val receiver: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> LocalBroadcastManager {

    override fun invoke(): LocalBroadcastManager {
        val koin = receiver.getKoin()
        // No result is kept, so each call repeats the registry lookup.
        val resolve = koin.instanceRegistry.resolve<LocalBroadcastManager>(
            InstanceRequest(
                name,
                LocalBroadcastManager::class,
                scope,
                parameters
            )
        )
        return resolve
    }
}
