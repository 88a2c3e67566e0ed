/*
 * Creates a LocalStorageUtils around the Context resolved from the module's Koin registry, which
 * is its only dependency.
 */
package com.garvotix.music.core

import android.content.Context
import com.garvotix.music.core.util.LocalStorageUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppAppModuleClosure1x31(private val module: ModuleDefinition) : Function1<ParameterList, LocalStorageUtils> {
    override fun invoke(it: ParameterList) : LocalStorageUtils {
        // Each call constructs a new LocalStorageUtils, so sharing one instance would have to come
        // from how this factory is registered.
        val context = module.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        return LocalStorageUtils(context)
    }

}
