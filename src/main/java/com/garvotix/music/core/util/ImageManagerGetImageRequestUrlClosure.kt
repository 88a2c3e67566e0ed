/*
 * Wraps ImageManager.getImageUrl as a suspending block that returns the URL for the image name,
 * resize type and view size; the scope argument is unused.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.entity.ResizeType

import kotlinx.coroutines.CoroutineScope

internal class ImageManagerGetImageRequestUrlClosure(
    private val imageName: String?,
    private val resize: ResizeType,
    private val viewWidth: Int,
    private val viewHeight: Int
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return ImageManager.getImageUrl(imageName, resize, viewWidth, viewHeight)
    }
}
