/*
 * Resolves an image URL off the main thread, then loads it into an ImageView. The URL lookup runs
 * on Dispatchers.IO. loadImage runs after withContext returns, back on the caller's dispatcher,
 * with the stub, rounding, circle and cache-only options passed straight through.
 */
package com.garvotix.music.core.util

import android.widget.ImageView

import com.garvotix.music.core.data.legacy.entity.ResizeType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImageManagerSetImageClosure(
    private val imageName: String?,
    private val resize: ResizeType,
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val imageView: ImageView,
    private val stub: Int,
    private val rounded: Boolean,
    private val circle: Boolean,
    private val onlyCache: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val imageUrl = withContext(Dispatchers.IO) {
            ImageManager.getImageUrl(imageName, resize, viewWidth, viewHeight)
        }
        // Runs even when the URL is null; how a null URL is handled is up to loadImage.
        ImageManager.loadImage(
            imageUrl,
            imageView,
            stub,
            viewWidth,
            viewHeight,
            resize,
            rounded,
            circle,
            onlyCache
        )
    }
}
