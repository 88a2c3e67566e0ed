/*
 * Shows a toast with a view built here instead of the platform's. The view is a vertical
 * LinearLayout holding one centred TextView per line, coloured from theme attributes read through
 * ThemeUtils, with a rounded background. The extension function at the end lets Kotlin callers
 * invoke it on any Context.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.garvotix.music.R

object ToastUtils {

    /**
     * Shows [lines] (one text line each) in a toast coloured like the current theme
     * (its backgroundColor and text_color attributes), with padding around the text.
     */
    @JvmStatic
    fun showToastBasedOnTheme(context: Context, lines: ArrayList<String>, duration: Int) {
        val themeUtils = ThemeUtils()
        val background = themeUtils.getColor(context, R.attr.backgroundColor)
        val textColor = themeUtils.getColor(context, R.attr.text_color)
        // Padding goes through Dimens.dpToPx: on a density-2.0 screen, 16dp becomes 32px at the
        // sides and 10dp becomes 20px at top and bottom.
        val padH = Dimens.dpToPx(context, 16)
        val padV = Dimens.dpToPx(context, 10)

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padH, padV, padH, padV)
            // When the background colour is unresolved (0), no drawable is set and the layout
            // stays transparent. Each line's text colour follows the same rule.
            if (background != 0) this.background = GradientDrawable().apply {
                setColor(background)
                cornerRadius = Dimens.dpToPx(context, 8).toFloat()
            }
        }
        lines.forEach { line ->
            content.addView(TextView(context).apply {
                text = line
                gravity = Gravity.CENTER
                if (textColor != 0) setTextColor(textColor)
            })
        }

        @Suppress("DEPRECATION")
        Toast.makeText(context.applicationContext ?: context, lines.joinToString("\n"), duration).apply {
            view = content
        }.show()
    }
}

/** The themed, padded toast of [ToastUtils.showToastBasedOnTheme]. */
fun Context.showCustomToastWithPadding(lines: ArrayList<String>, duration: Int) =
    ToastUtils.showToastBasedOnTheme(this, lines, duration)
