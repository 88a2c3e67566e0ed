/*
 * When invoked, looks up a Prefs instance in the Koin instance registry of the given
 * KoinComponent, using the stored name, optional scope and parameter definition.
 */
package com.garvotix.music.profile.ui

import com.garvotix.music.core.data.legacy.Prefs

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentFeedbackSpecialInlinedInjectClosure(
        private val koinOwner: KoinComponent,
        private val name: String,
        private val scope: Scope?,
        private val parameters: ParameterDefinition
) : () -> Prefs {

    /**
     * Nothing is cached here, so each call builds a fresh InstanceRequest and resolves again.
     */
    override fun invoke(): Prefs =
            koinOwner.getKoin().instanceRegistry.resolve<Prefs>(
                    InstanceRequest(name, Prefs::class, scope, parameters))
}
