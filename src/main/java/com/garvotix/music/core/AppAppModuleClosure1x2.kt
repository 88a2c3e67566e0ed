/*
 * Builds a VmActivityMainPlayer for Koin. Each call to invoke takes the app from the enclosing
 * closure and casts it to Application. It then looks up eight collaborators, one per class, in the
 * module's Koin instance registry and passes all nine values to the view model constructor. The
 * class is a Function1 from ParameterList to the view model, which is the shape Koin calls
 * whenever this definition is requested.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainPlayer

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Keeps the enclosing closure for its app reference and the module definition whose koinContext
 * supplies the registry for every lookup below.
 */
internal class AppAppModuleClosure1x2(private val outer: AppAppModuleClosure, private val module: ModuleDefinition) : Function1<ParameterList, VmActivityMainPlayer> {
    override fun invoke(it: ParameterList): VmActivityMainPlayer {
        val application = outer.app as Application
        // Each lookup asks the registry for one class and passes no parameters. The as cast that
        // follows throws ClassCastException if the registry returns an object of another type.
        val manager = module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager
        val prefs = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs
        val sharer = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null, emptyParameterDefinition())) as Sharer
        val navigation = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null, emptyParameterDefinition())) as Navigation
        val networkUtils = module.koinContext.instanceRegistry.resolve(InstanceRequest("", NetworkUtils::class, null, emptyParameterDefinition())) as NetworkUtils
        val controller = module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerController::class, null, emptyParameterDefinition())) as PlayerController
        val downloader = module.koinContext.instanceRegistry.resolve(InstanceRequest("", Downloader::class, null, emptyParameterDefinition())) as Downloader
        val localStorageUtils = module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalStorageUtils::class, null, emptyParameterDefinition())) as LocalStorageUtils
        // Arguments are passed by position, so they must stay in the order of the
        // VmActivityMainPlayer constructor.
        return VmActivityMainPlayer(application, manager, prefs, sharer, navigation, networkUtils, controller, downloader, localStorageUtils)
    }
}
