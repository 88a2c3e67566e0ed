/*
 * Deferred Koin resolution of InternetModeUtils: every invoke asks the component's Koin instance
 * registry for an InternetModeUtils under the stored name, scope and parameters, returning it as
 * nullable.
 */
package com.garvotix.music.profile.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.InternetModeUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class FragmentUserProfileSpecialInlinedInjectClosure4(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> InternetModeUtils? {
    override operator fun invoke(): InternetModeUtils? = callbacks.getKoin().instanceRegistry.resolve(
        InstanceRequest(
            name,
            InternetModeUtils::class,
            scope,
            parameters
        )
    )
}
