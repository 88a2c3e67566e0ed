/*
 * Produces a PlayerController from a Koin module. invoke resolves Context, Prefs,
 * LocalStorageUtils and NetworkUtils from the module's instance registry by class and passes them
 * to the PlayerController constructor in that order. AppAppModuleClosure1x39 and
 * AppAppModuleClosure1x40 both request PlayerController from the same kind of registry. When this
 * closure is the registered definition, a change to what it needs also changes how PlayerHelper
 * and NotificationController get built.
 */
package com.garvotix.music.core

import android.content.Context
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.NetworkUtils
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Reflection.getOrCreateKotlinClass
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x38(private val moduleDefinition: ModuleDefinition) : Lambda<PlayerController>(1),
    Function1<ParameterList, PlayerController> {
    override fun invoke(it: ParameterList): PlayerController {
        val thisModule: ModuleDefinition = moduleDefinition
        // The argument order must match the PlayerController constructor. The casts with as make a
        // mismatched registry entry fail with ClassCastException at this point, before the
        // constructor runs.
        return PlayerController(
            thisModule.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Context::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Context,
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Prefs::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Prefs),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(LocalStorageUtils::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as LocalStorageUtils),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(NetworkUtils::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as NetworkUtils)
        )
    }
}
