/*
 * Resolves a LocalBroadcastManager through the Koin container of the given ComponentCallbacks
 * whenever invoked, using the stored name, scope and parameter supplier.
 */
package com.garvotix.music.auth.ui

import android.content.ComponentCallbacks
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class ActivityAuthSpecialInlinedInjectClosure4(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: Function0<ParameterList>) : Function0<LocalBroadcastManager> {
    /**
     * Each call is a fresh lookup, and the result is not kept.
     */
    override operator fun invoke(): LocalBroadcastManager = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, LocalBroadcastManager::class, scope, parameters))
}
