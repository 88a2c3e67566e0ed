/*
 * On each invoke, asks Koin's instance registry for a NetworkUtils instance using the stored name,
 * scope and parameters, and returns the resolved object untyped as Any? to the caller.
 */
package com.garvotix.music.auth.vm

import com.garvotix.music.core.util.NetworkUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class VmAuthSpecialInlinedInjectClosure(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> Any? {
    override fun invoke(): Any? {
        // resolve instance
        return component.getKoin().instanceRegistry.resolve(
            InstanceRequest(name, NetworkUtils::class, scope, parameters)
        )
    }
}
