/*
 * Resolves a LocalBroadcastManager from the Koin container reached through the given component
 * callbacks. Each call to invoke performs a fresh registry lookup, so any caching is up to whoever
 * holds this function.
 */
package com.garvotix.music.playlist.ui

import android.content.ComponentCallbacks
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentPlaylistSpecialInlinedInjectClosure(private val callbacks: ComponentCallbacks, private val name: String?, private val scope: Scope?, private val parameters: ParametersDefinition?) : Function0<LocalBroadcastManager> {
    /**
     * @return LocalBroadcastManager instance
     */
    override fun invoke(): LocalBroadcastManager {
        // The qualifier name, scope and parameter definition go into the request unchanged, and
        // any of them may be null.
        return this.callbacks.getKoin().instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest(this.name, LocalBroadcastManager::class, this.scope, this.parameters))
    }
}
