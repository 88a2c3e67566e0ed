/*
 * Deferred Koin resolution of ThemeUtils: every invoke asks the component's Koin instance registry
 * for a ThemeUtils under the stored name, scope and parameters, returning it as nullable.
 */
package com.garvotix.music.profile.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.ThemeUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class FragmentUserProfileSpecialInlinedInjectClosure2(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> ThemeUtils? {
    override operator fun invoke(): ThemeUtils? = callbacks.getKoin().instanceRegistry.resolve(
        InstanceRequest(
            name,
            ThemeUtils::class,
            scope,
            parameters
        )
    )
}
