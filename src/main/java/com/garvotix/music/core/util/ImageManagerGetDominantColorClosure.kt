/*
 * Fetches a decoded bitmap through Fresco and reports its dominant color to a callback. The
 * request is built on Dispatchers.IO. The fetch result is then handled by a subscriber that runs
 * on whichever thread delivers it, through CallerThreadExecutor. If no request can be built or the
 * fetch fails, the callback is never invoked.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.graphics.Bitmap

import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImageManagerGetDominantColorClosure(
    private val imageName: String?,
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val onlyCache: Boolean,
    private val context: Context,
    private val withAlphaChannel: Boolean,
    private val callback: (Int) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val imageRequest = withContext(Dispatchers.IO) {
            // Passes no view, a zero stub and ResizeType.resize, and forwards only the size and
            // cache-only flag.
            ImageManager.getImageRequest(
                imageName,
                null,
                viewWidth,
                viewHeight,
                ResizeType.resize,
                0,
                onlyCache = onlyCache
            )
        }
        // A null request ends the call silently, with no callback.
        imageRequest?.let {
            val dataSource = Fresco.getImagePipeline().fetchDecodedImage(it, context)
            dataSource.subscribe(object : BaseBitmapDataSubscriber() {
                override fun onNewResultImpl(bitmap: Bitmap?) {
                    // Results that are not finished, or that carry no bitmap, are ignored; only a
                    // finished one produces a color.
                    if (dataSource.isFinished && bitmap != null) {
                        dataSource.close()
                        val dominantColor = ImageManager.getDominantColorFromBitmap(bitmap, withAlphaChannel)
                        callback(dominantColor)
                    }
                }

                // The callback is not called on failure; only the data source is closed.
                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    dataSource.close()
                }
            }, CallerThreadExecutor.getInstance())
        }
    }
}
