package com.garvotix.music.core.util

import android.content.Context
import kotlin.math.roundToInt

object Dimens {
    /** Density-independent pixels to pixels on [context]'s display. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
