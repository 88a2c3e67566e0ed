/*
 * Builds a VmActivityMainAddToPlaylistMenu from five Koin registry lookups: Application,
 * LocalBroadcastManager, Prefs, Sharer and Navigation. These are the same classes, in the same
 * order, as the people-menu closure. The parameter list handed to invoke is not used, so callers
 * cannot supply per-call values.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainAddToPlaylistMenu

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Holds only the module definition, whose koinContext is read each time invoke runs.
 */
internal class AppAppModuleClosure1x8(private val module:ModuleDefinition): (org.koin.core.parameter.ParameterList)->VmActivityMainAddToPlaylistMenu {
   override fun invoke(it: ParameterList): VmActivityMainAddToPlaylistMenu{
        // A failed cast here surfaces as an exception when the view model is requested, not when
        // the module is declared.
        return VmActivityMainAddToPlaylistMenu(
                module.koinContext.instanceRegistry.resolve(InstanceRequest("", Application::class, null, emptyParameterDefinition())) as Application, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null, emptyParameterDefinition())) as Sharer, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null, emptyParameterDefinition())) as Navigation
)
}}
