/*
 * Supplies Prefs on demand: each invocation resolves that type through the receiver's Koin
 * instance registry, using the stored name, scope and parameter factory, and nothing is cached in
 * between.
 */
package com.garvotix.music.profile.ui

import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentChangeSubscriptionSpecialInlinedInjectClosure2(private val receiver: KoinComponent, private val name: String, private val scope: Scope?,
                  private val parameters: () -> ParameterList) : (() -> Prefs) {

    override fun invoke() = receiver.getKoin().instanceRegistry.resolve<Prefs>(
            InstanceRequest(name = name, clazz = (Prefs::class), scope = scope, parameters = parameters))
}
