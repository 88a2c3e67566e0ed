/*
 * Deferred Koin resolution of NetworkUtils: every invoke asks the component's Koin instance
 * registry for a NetworkUtils under the stored name, scope and parameters, returning it as
 * nullable.
 */
package com.garvotix.music.profile.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.NetworkUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class FragmentUserProfileSpecialInlinedInjectClosure3(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> NetworkUtils? {
    override operator fun invoke(): NetworkUtils? = callbacks.getKoin().instanceRegistry.resolve(
        InstanceRequest(
            name,
            NetworkUtils::class,
            scope,
            parameters
        )
    )
}
