package com.garvotix.music.core.util

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

/** Resolves values of the current theme's attributes (injected). */
class ThemeUtils {

    /** The colour the theme gives [attr]: a colour resource it points to, or the literal colour; 0 if unset. */
    fun getColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT)
            ContextCompat.getColor(context, value.resourceId)
        else value.data
    }

    /** The drawable resource id the theme gives [attr]; 0 if unset. */
    fun getDrawable(context: Context, attr: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.resourceId else 0
    }
}
