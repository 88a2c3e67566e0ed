/*
 * Builds a VmBonus on each call. The Application comes from the enclosing AppAppModuleClosure. A
 * LocalBroadcastManager and a Prefs are resolved by type from the Koin instance registry of the
 * module this closure was created with.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.bonus.vm.VmBonus
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x26(private val appModule: AppAppModuleClosure,private val module: ModuleDefinition) : Function1<ParameterList, VmBonus> {
    override fun invoke(it: ParameterList) : VmBonus {
        // The cast throws ClassCastException if appModule.app holds anything other than an
        // Application.
        val app = appModule.app as Application
        val lbm = module.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val prefs = module.koinContext.instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
        return VmBonus(app, lbm, prefs)
    }

}
