/*
 * Produces a NotificationController from a Koin module. invoke resolves a Context, a
 * PlayerController, a LocalBroadcastManager, a LocalStorageUtils and a Prefs from the module's
 * instance registry by class. It passes them to the NotificationController constructor in that
 * order.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.NotificationController
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.LocalStorageUtils
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Reflection.getOrCreateKotlinClass
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x40(private val moduleDefinition: ModuleDefinition) :
    Lambda<NotificationController>(1),
    Function1<ParameterList, NotificationController> {
    /**
     * Each lookup passes an empty parameter definition and is cast with as, so a wrong-typed
     * registry entry surfaces as ClassCastException.
     */
    override fun invoke(it: ParameterList): NotificationController {
        val thisModule: ModuleDefinition = moduleDefinition
        // PlayerController is resolved second, so its registered definition runs before
        // LocalBroadcastManager is looked up. That definition may need Context, Prefs,
        // LocalStorageUtils and NetworkUtils. LocalStorageUtils and Prefs may therefore be
        // requested twice in one call, and whether the same instance comes back depends on how
        // each is registered.
        return NotificationController(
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
                    getOrCreateKotlinClass(PlayerController::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as PlayerController),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(LocalBroadcastManager::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as LocalBroadcastManager),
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
                    getOrCreateKotlinClass(Prefs::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Prefs)
        )
    }
}
