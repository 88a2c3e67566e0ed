/*
 * Produces a VmFragmentPeople for Koin each time invoke runs. The application comes from the
 * enclosing closure, and six collaborators, including both PlayerController and PlayerHelper, come
 * from the registry of the module definition's koinContext. The resolved objects go straight into
 * the constructor, so the class keeps no state beyond the two references it was built with.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.people.vm.VmFragmentPeople

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x22(private val outer: AppAppModuleClosure, private val module: ModuleDefinition) : Function1<ParameterList, VmFragmentPeople> {
    override fun invoke(it: ParameterList): VmFragmentPeople {
        val application = outer.app as Application
        // Lookups run in line order and pass no parameters, and each cast throws
        // ClassCastException on a type mismatch.
        val manager = module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager
        val prefs = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs
        val navigation = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null, emptyParameterDefinition())) as Navigation
        val sharer = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null, emptyParameterDefinition())) as Sharer
        val controller = module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerController::class, null, emptyParameterDefinition())) as PlayerController
        val helper = module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition())) as PlayerHelper
        // Arguments are positional. Navigation comes before Sharer here, unlike in the main player
        // factory, so this order must follow the VmFragmentPeople constructor.
        return VmFragmentPeople(application, manager, prefs, navigation, sharer, controller, helper)
    }
}
