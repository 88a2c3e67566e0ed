/*
 * Defers a lookup of PlayerController in Koin's instance registry until it is invoked, so that a
 * lazy delegate can obtain the controller on first use.
 */
package com.garvotix.music.core.holder

import com.garvotix.music.core.player.PlayerController
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class TrackLargeHolderSpecialInlinedInjectClosure5(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: () -> ParameterList
) : Function0<PlayerController> {
    /**
     * Each call builds a new InstanceRequest from the stored name, scope and parameter supplier,
     * and returns whatever the registry resolves.
     */
    override fun invoke(): PlayerController = this.component.getKoin().instanceRegistry.resolve(InstanceRequest(this.name, PlayerController::class, this.scope, this.parameters))
}
