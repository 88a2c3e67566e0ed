/*
 * Lets code that holds only an untyped receiver read and write a PlayerController's mediaSource
 * through this reference.
 */
package com.garvotix.music.core.player

import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to PlayerController.mediaSource
internal class PlayerControllerEventListenerOnPlayerErrorClosure1x2(controller: PlayerController) : MutablePropertyReference0Impl(controller, PlayerController::class.java, "mediaSource", "getMediaSource()Lcom/google/android/exoplayer2/source/ConcatenatingMediaSource;", 0) {
    /**
     * receiver must be a PlayerController and set expects a ConcatenatingMediaSource, or the casts
     * throw.
     */
    override fun get(): Any = (receiver as PlayerController).mediaSource
    override fun set(value: Any?) {
        (receiver as PlayerController).mediaSource = (value as ConcatenatingMediaSource)
    }
}
