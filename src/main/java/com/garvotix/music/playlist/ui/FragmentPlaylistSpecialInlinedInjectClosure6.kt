/*
 * Resolves InternetModeUtils from the Koin container of the supplied component callbacks whenever
 * invoked. Keeping only the request inputs means each call performs its own registry lookup.
 */
package com.garvotix.music.playlist.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.InternetModeUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentPlaylistSpecialInlinedInjectClosure6(private val callbacks: ComponentCallbacks, private val name: String?, private val scope: Scope?, private val parameters: ParametersDefinition?) : Function0<InternetModeUtils> {
    /**
     * @return InternetModeUtils instance
     */
    override fun invoke(): InternetModeUtils {
        // The stored qualifier, scope and parameters, each possibly null, are passed into the
        // request without change.
        return this.callbacks.getKoin().instanceRegistry.resolve<InternetModeUtils>(InstanceRequest(this.name, InternetModeUtils::class, this.scope, this.parameters))
    }
}
