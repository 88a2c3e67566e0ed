/*
 * Wires up VmFragmentPeopleTracks for Koin. The invoke method casts the enclosing closure's app to
 * Application and resolves LocalBroadcastManager, Prefs, Navigation, Sharer and PlayerHelper from
 * the module's instance registry. It returns a new view model built from those six values. The
 * types it resolves are the people factory's set without PlayerController.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.people.vm.VmFragmentPeopleTracks

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x23(private val outer: AppAppModuleClosure, private val module: ModuleDefinition) : Function1<ParameterList, VmFragmentPeopleTracks> {
    override fun invoke(it: ParameterList): VmFragmentPeopleTracks {
        val application = outer.app as Application
        // Each request names one class and no parameters, and the cast after it throws
        // ClassCastException if the registry returns another type.
        val manager = module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager
        val prefs = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs
        val navigation = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null, emptyParameterDefinition())) as Navigation
        val sharer = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null, emptyParameterDefinition())) as Sharer
        val helper = module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition())) as PlayerHelper
        // Arguments are positional and must keep the order of the VmFragmentPeopleTracks
        // constructor.
        return VmFragmentPeopleTracks(application, manager, prefs, navigation, sharer, helper)
    }
}
