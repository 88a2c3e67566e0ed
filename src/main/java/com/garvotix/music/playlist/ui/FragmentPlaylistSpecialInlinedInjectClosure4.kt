/*
 * Fetches a Navigation instance from the Koin container reachable through the component callbacks
 * each time invoke runs. The class holds only the request inputs, never the result.
 */
package com.garvotix.music.playlist.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.Navigation
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentPlaylistSpecialInlinedInjectClosure4(private val callbacks: ComponentCallbacks, private val name: String?, private val scope: Scope?, private val parameters: ParametersDefinition?) : Function0<Navigation> {
    /**
     * @return Navigation instance
     */
    override fun invoke(): Navigation {
        // The request is built from the stored name, scope and parameter definition exactly as
        // they were passed in.
        return this.callbacks.getKoin().instanceRegistry.resolve<Navigation>(InstanceRequest(this.name, Navigation::class, this.scope, this.parameters))
    }
}
