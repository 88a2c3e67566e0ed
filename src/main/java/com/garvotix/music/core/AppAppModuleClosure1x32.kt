/*
 * Builds a Navigation from a LocalBroadcastManager and a Context, both resolved by type from the
 * module's Koin instance registry. Factory 1x3 requests the Navigation type for
 * VmActivityMainTrackMenu.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.util.Navigation
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x32(private val module: ModuleDefinition) : Function1<ParameterList, Navigation> {
    override fun invoke(it: ParameterList) : Navigation {
        // The broadcast manager is resolved before the Context to match Navigation's constructor
        // order of lbm then context, which is the reverse of the Prefs factory.
        val lbm = module.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val context = module.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        return Navigation(lbm, context)
    }

}
