/*
 * Resolves a ThemeUtils instance from the Koin container reached through the given component
 * callbacks, using the stored qualifier name, optional scope and parameter supplier.
 */
package com.garvotix.music.recommendations.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.ThemeUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class FragmentRecommendationsMoreSpecialInlinedInjectClosure(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: () -> ParameterList
) : () -> ThemeUtils {
    override fun invoke(): ThemeUtils {
        // The registry is looked up on every call, and nothing is cached here.
        val instanceRegistry = callbacks.getKoin().instanceRegistry
        // The parameter supplier is passed through as is.
        return instanceRegistry.resolve<ThemeUtils>(InstanceRequest(name, ThemeUtils::class, scope, parameters))
    }
}
