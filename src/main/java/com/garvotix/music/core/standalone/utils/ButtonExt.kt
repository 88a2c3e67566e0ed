/*
 * Extensions that show a white spinner before a button's text and later hide it, setting the text
 * passed in.
 */
package com.garvotix.music.core.standalone.utils

import android.graphics.Color
import android.widget.Button

import com.github.razir.progressbutton.DrawableButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress

/**
 * The text is shown beside the spinner, which is drawn at the start of the text.
 */
fun Button.showProgress(text: String) {
    this.showProgress {
        buttonText = text
        progressColor = Color.WHITE
        gravity = DrawableButton.GRAVITY_TEXT_START
    }
}

fun Button.hideProgress(text: String) {
    this.hideProgress(text)
}
