/*
 * Supplies a Prefs on demand from the Koin container reached through the given ComponentCallbacks,
 * using the stored name, scope and parameter supplier.
 */
package com.garvotix.music.auth.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class ActivityAuthSpecialInlinedInjectClosure(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: Function0<ParameterList>) : Function0<Prefs> {
    /**
     * Each call resolves again, and no instance is kept here.
     */
    override operator fun invoke(): Prefs = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, Prefs::class, scope, parameters))
}
