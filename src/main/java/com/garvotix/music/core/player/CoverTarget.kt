/*
 * Glide target that caches a loaded cover bitmap in the controller under the given id and then
 * asks the controller to rebuild the notification.
 */
package com.garvotix.music.core.player

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference

internal class CoverTarget(
    private val controller: NotificationController,
    private val id: Int,
    private val width: Int,
    private val height: Int
) : CustomTarget<Bitmap>(width, height) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // A weak reference lets the bitmap be reclaimed; a later rebuild then misses the cache and
        // loads the cover again.
        controller.coversCache[id] = WeakReference(resource)
        controller.updateNotification()
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
