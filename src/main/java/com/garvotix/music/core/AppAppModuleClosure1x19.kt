/*
 * Builds a VmFragmentFeedback from the app value plus a broadcast manager and prefs, both looked
 * up by class from the module's instance registry, and ignores the incoming parameters.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.profile.vm.VmFragmentFeedback

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x19(private val appModule: AppAppModuleClosure, private val module: ModuleDefinition) : (ParameterList) -> VmFragmentFeedback {
    override   fun invoke(parameters: ParameterList): VmFragmentFeedback {

        // Only these two lookups are needed; no player or navigation object is resolved for this
        // view model.
        return VmFragmentFeedback(appModule.app,
            module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())),
            module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())))

}
}
