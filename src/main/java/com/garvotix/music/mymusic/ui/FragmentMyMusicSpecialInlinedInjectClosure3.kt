/*
 * Defers fetching a NetworkUtils instance until invoked, keeping the Android component whose Koin
 * container performs the lookup along with the request details.
 */
package com.garvotix.music.mymusic.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.NetworkUtils
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.scope.Scope

// Lazily resolves NetworkUtils from the Koin instance registry
class FragmentMyMusicSpecialInlinedInjectClosure3(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: Scope,
    private val parameters: Function0<*>
) : Lambda<Any>(0), Function0<Any> {
    /**
     * Every call sends a new resolve request built from the stored name, scope and parameters
     * supplier; the result is typed Any, so the caller must cast it to NetworkUtils.
     */
    override fun invoke(): Any =
        callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, NetworkUtils::class, scope, parameters))
}
