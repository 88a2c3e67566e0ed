/*
 * Builds a Sharer from a LocalBroadcastManager and a Context resolved by type from the module's
 * Koin instance registry, in the same shape as the Navigation factory.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.util.Sharer
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x33(private val module: ModuleDefinition) : Function1<ParameterList, Sharer> {
    override fun invoke(it: ParameterList) : Sharer {
        val lbm = module.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val context = module.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        // Sharer takes the broadcast manager first and the Context second, the opposite of the
        // context-then-lbm order that Prefs and Downloader use.
        return Sharer(lbm, context)
    }

}
