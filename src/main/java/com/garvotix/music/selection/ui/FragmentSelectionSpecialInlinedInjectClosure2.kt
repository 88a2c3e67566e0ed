/*
 * Provides a NetworkUtils instance from the Koin container of the given component callbacks. On
 * every invoke it sends a request built from the stored qualifier name, scope and parameter
 * definition to the instance registry and returns the result.
 */
package com.garvotix.music.selection.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.NetworkUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentSelectionSpecialInlinedInjectClosure2(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : Function0<NetworkUtils> {
    override fun invoke(): NetworkUtils =
        callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(
                name, NetworkUtils::class, scope, parameters
            )
        )
}
