/*
 * Koin definition function producing a VmActivitySelectGenres from the closure's app and a
 * LocalBroadcastManager and Prefs looked up in the module at each call; the ParameterList argument
 * is not read.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.recommendations.vm.VmActivitySelectGenres
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x11(private val closure: AppAppModuleClosure,
                                       private val module: ModuleDefinition) : (ParameterList) -> VmActivitySelectGenres {
    override fun invoke(it: ParameterList): VmActivitySelectGenres {
        return VmActivitySelectGenres(closure.app,
            module.get<LocalBroadcastManager>(),
            module.get<Prefs>())
    }
}
