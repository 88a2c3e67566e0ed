/*
 * Builds a Prefs from a Context and a LocalBroadcastManager, both resolved by type from the
 * module's Koin instance registry.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x30(private val module: ModuleDefinition) : Function1<ParameterList, Prefs> {
    override fun invoke(it: ParameterList) : Prefs {
        val ctx = module.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        // LocalBroadcastManager is the type that sibling factory 1x29 builds from a resolved
        // Context, so both arguments to Prefs trace back to the registry's Context.
        val lbm = module.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        return Prefs(ctx, lbm)
    }

}
