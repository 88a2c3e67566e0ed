/*
 * Koin definition function that builds a VmFragmentRecommendations per invoke from the closure's
 * app and three module lookups, LocalBroadcastManager, Prefs and PlayerHelper, in that constructor
 * order; the parameter list is ignored.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x12(private val closure: AppAppModuleClosure,
                                       private val module: ModuleDefinition) : (ParameterList) -> VmFragmentRecommendations {

    override fun invoke(it: ParameterList): VmFragmentRecommendations {
        return VmFragmentRecommendations(closure.app,
            module.get<LocalBroadcastManager>(),
            module.get<Prefs>(),
            module.get<PlayerHelper>())
    }
}
