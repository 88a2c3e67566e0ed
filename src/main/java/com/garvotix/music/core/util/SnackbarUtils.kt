/*
 * Builds and shows a Material Snackbar whose action button, background and message text take their
 * colours from the current theme through ThemeUtils.
 */
package com.garvotix.music.core.util

import android.view.View
import com.garvotix.music.R
import com.google.android.material.snackbar.Snackbar

object SnackbarUtils {

    /** Shows [text] for [duration] ms with an [actionText] button running [action], in the theme's colours. */
    @JvmStatic
    fun showSnackbarBasedOnTheme(view: View, text: String, duration: Int, actionText: String, action: () -> Unit) {
        val themeUtils = ThemeUtils()
        val context = view.context
        val snackbar = Snackbar.make(view, text, duration).setAction(actionText) { action() }
        // Each colour is applied only when getColor returns non-zero, which it does for a resolved
        // attribute, so an unset attribute leaves Snackbar's own default in place.
        themeUtils.getColor(context, R.attr.colorAccent).takeIf { it != 0 }?.let { snackbar.setActionTextColor(it) }
        themeUtils.getColor(context, R.attr.backgroundColor).takeIf { it != 0 }?.let { snackbar.view.setBackgroundColor(it) }
        themeUtils.getColor(context, R.attr.text_color).takeIf { it != 0 }?.let { snackbar.setTextColor(it) }
        snackbar.show()
    }
}
