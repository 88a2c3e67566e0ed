/*
 * Creates VmFragmentMyMusic for Koin from the enclosing closure's app and three registry lookups:
 * LocalBroadcastManager, Prefs and PlayerHelper. These are the same dependencies, passed in the
 * same order, that the search factory uses.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.mymusic.vm.VmFragmentMyMusic

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x24(private val outer: AppAppModuleClosure, private val module: ModuleDefinition) : Function1<ParameterList, VmFragmentMyMusic> {
    override fun invoke(it: ParameterList): VmFragmentMyMusic {
        val application = outer.app as Application
        // Every lookup goes through the module's koinContext with no parameters, and each cast
        // throws ClassCastException if the registry returns an object of another type.
        val manager = module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager
        val prefs = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs
        val helper = module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition())) as PlayerHelper
        return VmFragmentMyMusic(application, manager, prefs, helper)
    }
}
