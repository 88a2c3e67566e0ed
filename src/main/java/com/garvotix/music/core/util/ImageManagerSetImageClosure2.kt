/*
 * Builds a Fresco image request for the image name and attaches it to a SimpleDraweeView through a
 * new controller. getImageRequest runs on whatever dispatcher invokes this block, with no switch
 * to IO.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

import kotlinx.coroutines.CoroutineScope

internal class ImageManagerSetImageClosure2(
    private val imageName: String?,
    private val view: SimpleDraweeView,
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val resize: ResizeType,
    private val stub: Int,
    private val rounded: Boolean,
    private val circle: Boolean,
    private val onlyCache: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val imageRequest = ImageManager.getImageRequest(
            imageName, view, viewWidth, viewHeight, resize, stub, rounded, circle, onlyCache
        )
        // A null request leaves the view's current controller and image untouched.
        imageRequest?.let {
            val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(it)
                .setOldController(view.controller)
                .build()
            view.controller = controller
        }
    }
}
