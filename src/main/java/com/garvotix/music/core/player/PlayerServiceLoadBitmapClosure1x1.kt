/*
 * Glide target that receives a playable's cover and caches it weakly in the service's coversCache
 * under the playable's id. It then invalidates session metadata so getMetadata adds the art.
 */
package com.garvotix.music.core.player

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.lang.ref.WeakReference

internal class PlayerServiceLoadBitmapClosure1x1(
    private val closure: PlayerServiceLoadBitmapClosure,
    private val size: Int,
    width: Int,
    height: Int
) : CustomTarget<Bitmap>(width, height) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val reference = WeakReference(resource)
        closure.service.coversCache[closure.playable.getId()] = reference
        closure.service.mediaSessionConnector.invalidateMediaSessionMetadata()
    }

    /**
     * The cache holds only a weak reference, so nothing is cleared here.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}

}
