/*
 * Koin definition function that creates a VmActivityMainSubStatus on each invoke, taking the
 * Application from the module rather than a closure, along with a LocalBroadcastManager and Prefs;
 * the parameter list goes unused.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.vm.VmActivityMainSubStatus
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x10 (private val module: ModuleDefinition) : (ParameterList) -> VmActivityMainSubStatus {

    override fun invoke(it: ParameterList): VmActivityMainSubStatus {
        return VmActivityMainSubStatus(module.get<Application>(),
            module.get<LocalBroadcastManager>(),
            module.get<Prefs>())
    }
}
