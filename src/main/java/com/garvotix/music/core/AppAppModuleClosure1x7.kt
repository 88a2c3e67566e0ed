/*
 * Builds a VmActivityMainPlaylistMenu from six registry lookups: the same five as the people-menu
 * closure, plus a Downloader appended last. Each dependency is resolved by class from the Koin
 * instance registry of the held module definition, with empty parameters. The incoming parameter
 * list is ignored.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainPlaylistMenu

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Implements the function type directly, so an instance can be passed wherever a (ParameterList)
 * -> VmActivityMainPlaylistMenu function is expected.
 */
internal class AppAppModuleClosure1x7(private val module:ModuleDefinition): (org.koin.core.parameter.ParameterList)->VmActivityMainPlaylistMenu {
   override fun invoke(it: ParameterList): VmActivityMainPlaylistMenu{
        // The positional arguments carry no names, so their order must match the constructor's
        // parameters exactly; adding a dependency means appending another resolve in the matching
        // slot.
        return VmActivityMainPlaylistMenu(
                module.koinContext.instanceRegistry.resolve(InstanceRequest("", Application::class, null, emptyParameterDefinition())) as Application, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null, emptyParameterDefinition())) as Sharer, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null, emptyParameterDefinition())) as Navigation, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Downloader::class, null, emptyParameterDefinition())) as Downloader
)
}}
