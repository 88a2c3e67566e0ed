/*
 * Resolves ThemeUtils from the Koin container of the supplied component callbacks when invoked,
 * not when constructed. Repeated calls query the registry again each time.
 */
package com.garvotix.music.playlist.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.ThemeUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentPlaylistSpecialInlinedInjectClosure2(private val callbacks: ComponentCallbacks, private val name: String?, private val scope: Scope?, private val parameters: ParametersDefinition?) : Function0<ThemeUtils> {
    /**
     * @return ThemeUtils instance
     */
    override fun invoke(): ThemeUtils {
        // All three optional request fields are forwarded as given, so the caller controls which
        // definition is selected.
        return this.callbacks.getKoin().instanceRegistry.resolve<ThemeUtils>(InstanceRequest(this.name, ThemeUtils::class, this.scope, this.parameters))
    }
}
