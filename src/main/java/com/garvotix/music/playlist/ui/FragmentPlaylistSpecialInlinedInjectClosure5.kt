/*
 * Obtains the PlayerController from the Koin container of the given component callbacks on every
 * invoke. Deferring the lookup to invoke lets the holder decide when resolution first happens.
 */
package com.garvotix.music.playlist.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.player.PlayerController
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class FragmentPlaylistSpecialInlinedInjectClosure5(private val callbacks: ComponentCallbacks, private val name: String?, private val scope: Scope?, private val parameters: ParametersDefinition?) : Function0<PlayerController> {
    /**
     * @return PlayerController instance
     */
    override fun invoke(): PlayerController {
        // An unresolvable definition surfaces here at call time, so a missing module shows up on
        // first use rather than at construction.
        return this.callbacks.getKoin().instanceRegistry.resolve<PlayerController>(InstanceRequest(this.name, PlayerController::class, this.scope, this.parameters))
    }
}
