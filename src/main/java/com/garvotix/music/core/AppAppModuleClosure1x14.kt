/*
 * Koin definition function creating a VmAuth from the closure's app plus a LocalBroadcastManager,
 * Prefs and Context resolved from the module at call time, so VmAuth gets both the app and a
 * separately resolved Context.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x14(private val closure: AppAppModuleClosure,
                                       private val module: ModuleDefinition) : (ParameterList) -> VmAuth {

    override fun invoke(it: ParameterList): VmAuth {
        return VmAuth(closure.app,
            module.get<LocalBroadcastManager>(),
            module.get<Prefs>(),
            module.get<Context>())
    }
}
