/*
 * Makes sure a dominant color is dark, stores the result on the current playable if there is one,
 * and passes it to the callback.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.entity.IPlayable

internal class ImageManagerGetDarkDominantColorClosure(private val currentPlayable: IPlayable?, private val callback: (Int) -> Unit) : (Int) -> Unit {
    override fun invoke(color: Int) {
        var dominantColor = color
        // Colors that are not dark enough get darkened
        if (!ImageManager.isColorDark(dominantColor)) {
            dominantColor = ImageManager.manipulateColor(dominantColor, 0.7f)
        }
        // Stored before the callback runs, so code inside the callback that reads the playable
        // sees the adjusted color.
        currentPlayable?.darkDominantCoverColor = dominantColor
        callback(dominantColor)
    }
}
