/*
 * Koin definition function returning a new VmFragmentCatalog on each invoke, built from the
 * closure's app and a LocalBroadcastManager and Prefs resolved through the module; the
 * ParameterList argument goes unused.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.catalog.vm.VmFragmentCatalog
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x13(private val closure: AppAppModuleClosure,
                                       private val module: ModuleDefinition) : (ParameterList) -> VmFragmentCatalog {

    override fun invoke(it: ParameterList): VmFragmentCatalog {
        return VmFragmentCatalog(closure.app,
            module.get<LocalBroadcastManager>(),
            module.get<Prefs>())
    }
}
