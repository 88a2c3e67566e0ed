/*
 * Assembles a VmActivityMainTrackMenu from seven dependencies, each resolved by type from the
 * module's Koin instance registry. Unlike the factories that read the enclosing closure's app,
 * this one takes the Application from the registry as well. Sharer, Navigation, Downloader and
 * LocalStorageUtils are the types that sibling factories 1x33, 1x32, 1x35 and 1x31 construct, so
 * this build depends on those definitions being resolvable.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainTrackMenu
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x3(private val module: ModuleDefinition) : Function1<ParameterList, VmActivityMainTrackMenu> {
    override fun invoke(it: ParameterList) : VmActivityMainTrackMenu {
        // Resolutions run in the order written, so a failure to resolve any one type stops the
        // build before VmActivityMainTrackMenu is constructed.
        val app = module.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition()))
        val lbm = module.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val prefs = module.koinContext.instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
        val sharer = module.koinContext.instanceRegistry.resolve<com.garvotix.music.core.util.Sharer>(InstanceRequest("", Sharer::class, null, emptyParameterDefinition()))
        val navigation = module.koinContext.instanceRegistry.resolve<com.garvotix.music.core.util.Navigation>(InstanceRequest("", Navigation::class, null, emptyParameterDefinition()))
        val downloader = module.koinContext.instanceRegistry.resolve<com.garvotix.music.core.util.Downloader>(InstanceRequest("", Downloader::class, null, emptyParameterDefinition()))
        val localStorageUtils = module.koinContext.instanceRegistry.resolve<com.garvotix.music.core.util.LocalStorageUtils>(InstanceRequest("", LocalStorageUtils::class, null, emptyParameterDefinition()))
        // Arguments are passed by position in the order they were resolved, so the constructor's
        // parameter order must stay in step with this list.
        return VmActivityMainTrackMenu(app, lbm, prefs, sharer, navigation, downloader, localStorageUtils)
    }

}
