/*
 * Builds VmActivitySplash for Koin from just two values: the enclosing closure's app cast to
 * Application, and a Prefs resolved from the module's instance registry.
 */
package com.garvotix.music.core

import android.app.Application

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.splash.vm.VmActivitySplash

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x25(private val outer: AppAppModuleClosure, private val module: ModuleDefinition) : Function1<ParameterList, VmActivitySplash> {
    override fun invoke(it: ParameterList): VmActivitySplash {
        val application = outer.app as Application
        // The cast throws ClassCastException if the registry returns something other than Prefs.
        val prefs = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs
        return VmActivitySplash(application, prefs)
    }
}
