package com.garvotix.music.core.util

import android.content.Context
import android.util.TypedValue

object ViewUtils {
    /** A dimension attribute of [context]'s theme (e.g. android.R.attr.actionBarSize) in pixels; 0 if unset. */
    @JvmStatic
    fun dimensionFromAttribute(context: Context, attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }
}
