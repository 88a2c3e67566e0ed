/*
 * Looks up NetworkUtils in the Koin instance registry belonging to the given component callbacks.
 * Nothing is stored here, so every invoke asks the registry again.
 */
package com.garvotix.music.playlist.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.NetworkUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentPlaylistSpecialInlinedInjectClosure3(private val callbacks: ComponentCallbacks, private val name: String?, private val scope: Scope?, private val parameters: ParametersDefinition?) : Function0<NetworkUtils> {
    /**
     * @return NetworkUtils instance
     */
    override fun invoke(): NetworkUtils {
        // Name, scope and parameters come straight from the constructor and may each be null when
        // no qualifier is wanted.
        return this.callbacks.getKoin().instanceRegistry.resolve<NetworkUtils>(InstanceRequest(this.name, NetworkUtils::class, this.scope, this.parameters))
    }
}
