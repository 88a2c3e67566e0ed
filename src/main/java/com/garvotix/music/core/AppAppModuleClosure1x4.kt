/*
 * Produces a VmActivityMainAlbumMenu from a Koin module. invoke resolves six dependencies from the
 * module's instance registry by class: an Application, a LocalBroadcastManager, a Prefs, a Sharer,
 * a Navigation and a Downloader. It passes them to the constructor in that order. Unlike the
 * closures here that start from Context, the first lookup is keyed on Application.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainAlbumMenu
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Reflection.getOrCreateKotlinClass
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Arity 1 in the Lambda base matches the single ParameterList argument taken through the Function1
 * interface.
 */
internal class AppAppModuleClosure1x4(private val moduleDefinition: ModuleDefinition) :
    Lambda<VmActivityMainAlbumMenu>(1),
    Function1<ParameterList, VmActivityMainAlbumMenu> {
    override fun invoke(it: ParameterList): VmActivityMainAlbumMenu {
        // thisModule is the same reference as moduleDefinition, so all six lookups go through one
        // registry read at call time.
        val thisModule: ModuleDefinition = moduleDefinition
        // Every result is cast with as before use. A registry entry of another class throws
        // ClassCastException here and the view model is never constructed. Each lookup passes an
        // empty parameter definition, so no call-time parameters reach the dependencies.
        return VmActivityMainAlbumMenu(
            thisModule.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Application::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Application,
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(LocalBroadcastManager::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as LocalBroadcastManager),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Prefs::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Prefs),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Sharer::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Sharer),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Navigation::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Navigation),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Downloader::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Downloader)
        )
    }
}
