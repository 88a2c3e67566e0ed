/*
 * Supplies the LocalBroadcastManager for the Context that the module's Koin registry resolves. The
 * sibling factories for Prefs, Navigation, Sharer and Downloader also request this type.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x29(private val module: ModuleDefinition) : Function1<ParameterList, LocalBroadcastManager> {
    override fun invoke(it: ParameterList) : LocalBroadcastManager {
        val ctx = module.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        // getInstance returns one shared manager per process, so repeated calls hand out the same
        // object.
        return LocalBroadcastManager.getInstance(ctx)
    }

}
