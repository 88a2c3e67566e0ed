/*
 * Produces an InternetModeUtils from a Koin module. It resolves a Context, a Prefs, a NetworkUtils
 * and a Navigation from the module's instance registry and passes them to the constructor in that
 * order. Resolving NetworkUtils runs whatever definition is registered for that class, so this one
 * lookup may in turn resolve that class's own dependencies before Navigation is reached.
 */
package com.garvotix.music.core

import android.content.Context
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Reflection.getOrCreateKotlinClass
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x37(private val moduleDefinition: ModuleDefinition) : Lambda<InternetModeUtils>(1),
    Function1<ParameterList, InternetModeUtils> {
    override fun invoke(it: ParameterList): InternetModeUtils {
        // thisModule and moduleDefinition are the same reference, so the first lookup and the
        // three after it all read one registry.
        val thisModule: ModuleDefinition = moduleDefinition
        // Each resolve passes an empty parameter definition, so none of the four dependencies gets
        // call-time parameters from here.
        return InternetModeUtils(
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
                    getOrCreateKotlinClass(NetworkUtils::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as NetworkUtils),
            (moduleDefinition.koinContext.instanceRegistry.resolve(
                InstanceRequest(
                    "",
                    getOrCreateKotlinClass(Navigation::class.java),
                    null,
                    emptyParameterDefinition()
                )
            ) as Navigation)
        )
    }
}
