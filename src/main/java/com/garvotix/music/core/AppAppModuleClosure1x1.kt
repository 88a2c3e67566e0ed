/*
 * Koin definition function that builds a new VmActivityMain on each invoke from the closure's app
 * plus a LocalBroadcastManager and PlayerHelper resolved from the module; the parameter list is
 * ignored.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.vm.VmActivityMain
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x1(private val closure: AppAppModuleClosure,
                                      private val module: ModuleDefinition) : (ParameterList) -> VmActivityMain {

    override fun invoke(it: ParameterList): VmActivityMain {
        return VmActivityMain(closure.app,
            module.get<LocalBroadcastManager>(),
            module.get<PlayerHelper>())
    }
}
