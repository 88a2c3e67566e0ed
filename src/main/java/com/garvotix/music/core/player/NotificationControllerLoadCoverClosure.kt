/*
 * Resolves a cover to an image sized for the system notification large icon and loads it with
 * Glide into a CoverTarget keyed by id. A local cover file, looked up on the IO dispatcher, is
 * preferred; otherwise a resized remote URL is requested.
 */
package com.garvotix.music.core.player

import android.net.Uri
import com.bumptech.glide.Glide
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ResizeType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NotificationControllerLoadCoverClosure(
    private val controller: NotificationController,
    private val cover: String,
    private val id: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val res = controller.context.resources
        // getDimension returns pixels as a float, and toInt truncates the fraction.
        val largeIconHeight = res.getDimension(android.R.dimen.notification_large_icon_height).toInt()
        val largeIconWidth = res.getDimension(android.R.dimen.notification_large_icon_width).toInt()

        // Prefer a locally stored cover, fall back to the remote image
        val uri = withContext(Dispatchers.IO) {
            controller.localStorageUtils.findCoverFile(Utils.getImageFilename(cover))
        }?.let { Uri.fromFile(it).toString() }
            ?: API.getImageUrlCommon(
                cover,
                largeIconWidth,
                largeIconHeight,
                ResizeType.resize
            )
        // The load is asynchronous; when it finishes, CoverTarget caches the bitmap and triggers a
        // notification rebuild.
        Glide.with(controller.context)
            .asBitmap()
            .load(uri)
            .into(
                CoverTarget(controller, id, largeIconWidth, largeIconHeight)
            )
    }
}
