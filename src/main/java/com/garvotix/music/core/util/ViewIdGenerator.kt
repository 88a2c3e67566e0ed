package com.garvotix.music.core.util

import android.view.View

object ViewIdGenerator {
    /** A view id unused by aapt-generated ids. */
    @JvmStatic
    fun generateViewId(): Int = View.generateViewId()
}
