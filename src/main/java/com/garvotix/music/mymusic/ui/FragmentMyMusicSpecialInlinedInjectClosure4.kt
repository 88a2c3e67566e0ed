/*
 * Defers fetching a PlayerHelper instance until invoked, keeping the Android component whose Koin
 * container performs the lookup along with the request details.
 */
package com.garvotix.music.mymusic.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.player.PlayerHelper
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.scope.Scope

// Lazily resolves PlayerHelper from the Koin instance registry
class FragmentMyMusicSpecialInlinedInjectClosure4(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: Scope,
    private val parameters: Function0<*>
) : Lambda<Any>(0), Function0<Any> {
    /**
     * Nothing is looked up at construction; each call asks the registry for the PlayerHelper class
     * with the stored name, scope and parameters, returning Any for the caller to cast.
     */
    override fun invoke(): Any =
        callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, PlayerHelper::class, scope, parameters))
}
