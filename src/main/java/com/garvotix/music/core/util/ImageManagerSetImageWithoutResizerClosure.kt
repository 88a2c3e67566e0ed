/*
 * Loads a full image URL into a SimpleDraweeView without the resize step and reports through a
 * callback whether it loaded. The view's hierarchy is configured first, with the placeholder and
 * rounding. Then a progressive request is built and attached through a new controller whose
 * listener reports true when the final image is set and false on failure.
 */
package com.garvotix.music.core.util

import android.graphics.drawable.Animatable
import android.net.Uri

import androidx.core.content.ContextCompat

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import kotlinx.coroutines.CoroutineScope

internal class ImageManagerSetImageWithoutResizerClosure(
    private val stub: Int,
    private val view: SimpleDraweeView,
    private val circle: Boolean,
    private val rounded: Boolean,
    private val imageUrl: String,
    private val onlyCache: Boolean,
    private val isImageLoadedCallback: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set placeholder image and scale type
        if (stub != 0) {
            view.hierarchy.setPlaceholderImage(
                ContextCompat.getDrawable(view.context, stub),
                ScalingUtils.ScaleType.FIT_XY
            )
        }

        // Set circle or rounded corners
        when {
            // When both flags are true, circle wins; when neither is set, the existing rounding
            // params are left unchanged.
            circle -> view.hierarchy.roundingParams = RoundingParams.asCircle()
            rounded -> view.hierarchy.roundingParams = RoundingParams.fromCornersRadius(16f)
        }

        // Parse URI and create image request
        val uri = Uri.parse(imageUrl)
        // With onlyCache, DISK_CACHE keeps the request to the caches, so an uncached image ends in
        // onFailure and the callback gets false.
        val lowestPermittedRequestLevel =
            if (onlyCache) ImageRequest.RequestLevel.DISK_CACHE else ImageRequest.RequestLevel.FULL_FETCH
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setProgressiveRenderingEnabled(true)
            .setLowestPermittedRequestLevel(lowestPermittedRequestLevel)
            .build()

        // Set up controller with listeners
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setOldController(view.controller)
            .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                // Fires once for the final image, not for progressive intermediate frames.
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    isImageLoadedCallback(true)
                }
                override fun onFailure(id: String?, throwable: Throwable?) {
                    isImageLoadedCallback(false)
                }
            })
            .build()
        view.controller = controller
    }
}
