/*
 * Supplies a PlayerController from the Koin container of the given ComponentCallbacks on each
 * invoke, using the stored name, scope and parameter supplier.
 */
package com.garvotix.music.auth.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.player.PlayerController
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class ActivityAuthSpecialInlinedInjectClosure6(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: Function0<ParameterList>) : Function0<PlayerController> {
    /**
     * The lookup repeats per call because this class holds no instance.
     */
    override operator fun invoke(): PlayerController = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, PlayerController::class, scope, parameters))
}
