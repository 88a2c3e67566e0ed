/*
 * Supplies Navigation from the Koin container reached via the given ComponentCallbacks, matched by
 * the stored name, scope and parameter supplier.
 */
package com.garvotix.music.auth.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.Navigation
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class ActivityAuthSpecialInlinedInjectClosure5(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: Function0<ParameterList>) : Function0<Navigation> {
    /**
     * No result is cached, so invoking again repeats the resolution.
     */
    override operator fun invoke(): Navigation = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, Navigation::class, scope, parameters))
}
