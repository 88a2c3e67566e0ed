/*
 * Builds a VmFragmentUserProfile each time the dependency container calls this function object.
 * The incoming parameters are ignored. Besides the app value, it looks up four collaborators by
 * class and leaves out the sharer and the player helper that the album, selection and playlist
 * closures pass.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.profile.vm.VmFragmentUserProfile

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x18(private val appModule: AppAppModuleClosure, private val module: ModuleDefinition) : (ParameterList) -> VmFragmentUserProfile {
    override   fun invoke(parameters: ParameterList): VmFragmentUserProfile {

        // The lookups are bound by position: broadcast manager, prefs, navigation, then
        // controller.
        return VmFragmentUserProfile(appModule.app,
            module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())),
            module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())),
            module.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null, emptyParameterDefinition())),
            module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerController::class, null, emptyParameterDefinition())))



}
}
