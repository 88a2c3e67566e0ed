/*
 * Supplies a ThemeUtils on demand: each invocation asks the receiver's Koin instance registry to
 * resolve that type with the stored name, scope and parameter factory.
 */
package com.garvotix.music.profile.ui

import com.garvotix.music.core.util.ThemeUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentChangeSubscriptionSpecialInlinedInjectClosure(private val receiver: KoinComponent, private val name: String, private val scope: Scope?,
                       private val parameters: () -> ParameterList) : (() -> ThemeUtils) {

    /**
     * No result is kept here, so repeated calls share an instance only if Koin's binding does; the
     * parameters lambda is handed over unevaluated.
     */
    override fun invoke() = receiver.getKoin().instanceRegistry.resolve<ThemeUtils>(
            InstanceRequest(name = name, clazz = (ThemeUtils::class), scope = scope, parameters = parameters))
}
