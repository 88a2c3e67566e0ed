/*
 * Builds a VmNoInternet from four registry lookups. NetworkUtils takes the third slot and Prefs
 * moves to last, unlike the menu closures. Each is resolved by class with empty parameters, and
 * the invoke parameter list is ignored.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmNoInternet

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * The module is stored so its koinContext is reached lazily, on each call.
 */
internal class AppAppModuleClosure1x9(private val module:ModuleDefinition): (org.koin.core.parameter.ParameterList)->VmNoInternet {
   override fun invoke(it: ParameterList): VmNoInternet{
        // The order of arguments follows the VmNoInternet constructor, and every cast throws if
        // the resolved object has another type.
        return VmNoInternet(
                module.koinContext.instanceRegistry.resolve(InstanceRequest("", Application::class, null, emptyParameterDefinition())) as Application, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", NetworkUtils::class, null, emptyParameterDefinition())) as NetworkUtils, 
module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs
)
}}
