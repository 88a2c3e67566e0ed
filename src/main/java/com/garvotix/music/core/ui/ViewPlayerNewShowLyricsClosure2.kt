/*
 * Color callback for the lyrics sheet: it paints the lyrics container in the given color and gives
 * the transparent view a matching fade. If the view is null, neither update happens.
 */
package com.garvotix.music.core.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvotix.music.R

internal class ViewPlayerNewShowLyricsClosure2(val view: View?) : (Int) -> Unit {
    override operator fun invoke(color: Int) {
        view?.findViewById<ConstraintLayout?>(R.id.lyrics_container)?.setBackgroundColor(color)

        // The top edge stays transparent and the bottom edge takes the given color, so content
        // above the container fades into it.
        view?.findViewById<View?>(R.id.transparentView)?.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, color)
        )
    }
}
