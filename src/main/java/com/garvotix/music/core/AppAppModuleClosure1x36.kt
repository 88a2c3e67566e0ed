/*
 * Produces a NetworkUtils from a Koin module. invoke looks up a Context, a Prefs and a
 * LocalBroadcastManager in the module's instance registry by class and passes them to the
 * NetworkUtils constructor in that order. Only the ModuleDefinition is kept, so each call looks
 * all three values up again.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.NetworkUtils
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Reflection.getOrCreateKotlinClass
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x36(private val moduleDefinition: ModuleDefinition) : Lambda<NetworkUtils>(1),
    Function1<ParameterList, NetworkUtils> {
    override fun invoke(it: ParameterList): NetworkUtils {
        val thisModule: ModuleDefinition = moduleDefinition
        // Arguments are evaluated left to right, so Context is resolved first. Each result is cast
        // with as, so a registry entry of another type throws ClassCastException before
        // NetworkUtils is built.
        return NetworkUtils(
            thisModule.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Context::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Context,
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
                    getOrCreateKotlinClass(LocalBroadcastManager::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as LocalBroadcastManager)
        )
    }
}
