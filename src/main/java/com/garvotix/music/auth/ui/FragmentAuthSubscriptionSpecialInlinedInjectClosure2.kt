/*
 * Resolves Navigation from the Koin container reached through the component callbacks, using the
 * stored name, optional scope and parameter factory.
 */
package com.garvotix.music.auth.ui

import android.content.ComponentCallbacks

import com.garvotix.music.core.util.Navigation

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

internal class FragmentAuthSubscriptionSpecialInlinedInjectClosure2(
        private val callbacks: ComponentCallbacks,
        private val name: String,
        private val scope: Scope?,
        private val parameters: () -> ParameterList
) : () -> Navigation {
    /**
     * Nothing is cached here, so every invocation performs a new registry lookup that follows the
     * Navigation definition's own lifetime.
     */
    override fun invoke(): Navigation = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, Navigation::class, scope, parameters))
}
