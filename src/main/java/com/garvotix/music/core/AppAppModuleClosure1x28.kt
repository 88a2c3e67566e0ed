/*
 * Supplies Android's default SharedPreferences for the Context that the module's Koin registry
 * resolves.
 */
package com.garvotix.music.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x28(private val module: ModuleDefinition) : Function1<ParameterList, SharedPreferences> {
    override fun invoke(it: ParameterList) : SharedPreferences {
        // Each call resolves the Context again and then asks PreferenceManager for that Context's
        // default preferences, so the result depends only on which Context the registry returns.
        val ctx = module.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        return PreferenceManager.getDefaultSharedPreferences(ctx)
    }

}
