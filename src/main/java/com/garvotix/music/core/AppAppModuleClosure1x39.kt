/*
 * Produces a PlayerHelper from a Koin module by resolving a PlayerController and then a Context
 * from the module's instance registry and passing both to the PlayerHelper constructor.
 */
package com.garvotix.music.core

import android.content.Context
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Reflection.getOrCreateKotlinClass
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x39(private val moduleDefinition: ModuleDefinition) : Lambda<PlayerHelper>(1),
    Function1<ParameterList, PlayerHelper> {
    override fun invoke(it: ParameterList): PlayerHelper {
        // PlayerController is resolved before Context because arguments are evaluated left to
        // right. Resolving it runs its registered definition, which may itself look up Context,
        // Prefs, LocalStorageUtils and NetworkUtils first.
        return PlayerHelper(
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(PlayerController::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as PlayerController),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Context::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Context)
        )
    }
}
