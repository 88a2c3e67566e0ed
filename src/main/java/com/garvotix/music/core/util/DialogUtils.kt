/*
 * Builds and shows three kinds of custom-layout alert dialogs: a one-button notice, a two-button
 * choice and a prompt with a big and a small button stacked vertically. Each function inflates its
 * own layout and fills the title and body TextViews, hiding any that get null or empty text. It
 * then labels the buttons and wires each one to run its callback and then dismiss the dialog. The
 * first two functions color their views by a theme string, where only "light" selects the light
 * palette and every other value gets the dark one. The third instead wraps the context in a style
 * and clears the window background. None returns the dialog, so callers react only through the
 * callbacks.
 */
package com.garvotix.music.core.util

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garvotix.music.R

/**
 * Shows a dialog with one button; title and text are optional, and the button runs
 * onNeutralClickListener before closing the dialog. Cancelling the dialog without pressing the
 * button runs no callback, because no cancel listener is set.
 */
fun showDialogNeutralCustom(
    context: Context,
    title: String?,
    text: String?,
    neutralAnswerText: String,
    theme: String,
    onNeutralClickListener: () -> Unit
) {
    val alertDialogView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_neutral, null)

    // show() returns the AlertDialog itself, so this value is the live dialog that the click
    // handlers dismiss. Styling the views after showing still works, because they are the same
    // view objects now in its window.
    val alertDialogBuilder = AlertDialog.Builder(context).setView(alertDialogView).show()
    // The comparison is exact and case-sensitive, so "Light" or an empty string falls into the
    // dark branch.
    if (theme == "light") {
        alertDialogView.findViewById<ConstraintLayout>(R.id.cl_alert_dialog_neutral).setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.light_background
            )
        )
        alertDialogView.findViewById<TextView>(R.id.tv_title).setTextColor(ContextCompat.getColor(context, R.color.black))
        alertDialogView.findViewById<TextView>(R.id.tv_body).setTextColor(ContextCompat.getColor(context, R.color.black))
        alertDialogView.findViewById<TextView>(R.id.b_neutral_answer).setTextColor(ContextCompat.getColor(context, R.color.light_colorAccent))
    } else {
        alertDialogView.findViewById<ConstraintLayout>(R.id.cl_alert_dialog_neutral).setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.dark_background
            )
        )
        alertDialogView.findViewById<TextView>(R.id.tv_title).setTextColor(ContextCompat.getColor(context, R.color.white))
        alertDialogView.findViewById<TextView>(R.id.tv_body).setTextColor(ContextCompat.getColor(context, R.color.white))
        alertDialogView.findViewById<TextView>(R.id.b_neutral_answer).setTextColor(ContextCompat.getColor(context, R.color.dark_colorAccent))
    }

    // Setting VISIBLE explicitly makes the title show whatever visibility the layout starts with.
    if (!title.isNullOrEmpty()) {
        alertDialogView.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        alertDialogView.findViewById<TextView>(R.id.tv_title).text = title
    } else {
        alertDialogView.findViewById<TextView>(R.id.tv_title).visibility = View.GONE
    }

    if (!text.isNullOrEmpty()) {
        alertDialogView.findViewById<TextView>(R.id.tv_body).visibility = View.VISIBLE
        alertDialogView.findViewById<TextView>(R.id.tv_body).text = text
    } else {
        alertDialogView.findViewById<TextView>(R.id.tv_body).visibility = View.GONE
    }

    alertDialogView.findViewById<TextView>(R.id.b_neutral_answer).text = neutralAnswerText

    // The callback runs before dismiss, so it still sees the dialog open; if it throws, dismiss is
    // never reached and the dialog stays open.
    alertDialogView.findViewById<TextView>(R.id.b_neutral_answer).setOnClickListener {
        onNeutralClickListener()
        alertDialogBuilder.dismiss()
    }
}

/**
 * Two-button variant. Unlike the other functions, text is non-null here, so only an empty string
 * hides the body.
 */
fun showDialogYesNoCustom(
    context: Context,
    title: String?,
    text: String,
    positiveAnswerText: String,
    negativeAnswerText: String,
    theme: String,
    onPositiveClickListener: () -> Unit,
    onNegativeClickListener: () -> Unit
) {
    val alertDialogView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_yes_no, null)

    val alertDialogBuilder = AlertDialog.Builder(context).setView(alertDialogView).show()

    if (theme == "light") {
        alertDialogView.findViewById<ConstraintLayout>(R.id.cl_alert_dialog_yes_no).setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.light_background
            )
        )
        alertDialogView.findViewById<TextView>(R.id.tv_title).setTextColor(ContextCompat.getColor(context, R.color.black))
        alertDialogView.findViewById<TextView>(R.id.tv_body).setTextColor(ContextCompat.getColor(context, R.color.black))
        // Only the positive button takes the accent color, while the negative one uses the plain
        // text color, so the two answers differ visually.
        alertDialogView.findViewById<TextView>(R.id.b_positive_answer).setTextColor(ContextCompat.getColor(context, R.color.light_colorAccent))
        alertDialogView.findViewById<TextView>(R.id.b_negative_answer).setTextColor(ContextCompat.getColor(context, R.color.black))
    } else {
        alertDialogView.findViewById<ConstraintLayout>(R.id.cl_alert_dialog_yes_no).setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.dark_background
            )
        )
        alertDialogView.findViewById<TextView>(R.id.tv_title).setTextColor(ContextCompat.getColor(context, R.color.white))
        alertDialogView.findViewById<TextView>(R.id.tv_body).setTextColor(ContextCompat.getColor(context, R.color.white))
        alertDialogView.findViewById<TextView>(R.id.b_positive_answer).setTextColor(ContextCompat.getColor(context, R.color.dark_colorAccent))
        alertDialogView.findViewById<TextView>(R.id.b_negative_answer).setTextColor(ContextCompat.getColor(context, R.color.white))
    }

    if (!title.isNullOrEmpty()) {
        alertDialogView.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        alertDialogView.findViewById<TextView>(R.id.tv_title).text = title
    } else {
        alertDialogView.findViewById<TextView>(R.id.tv_title).visibility = View.GONE
    }

    if (text.isNotEmpty()) {
        alertDialogView.findViewById<TextView>(R.id.tv_body).visibility = View.VISIBLE
        alertDialogView.findViewById<TextView>(R.id.tv_body).text = text
    } else {
        alertDialogView.findViewById<TextView>(R.id.tv_body).visibility = View.GONE
    }

    alertDialogView.findViewById<TextView>(R.id.b_positive_answer).text = positiveAnswerText

    alertDialogView.findViewById<TextView>(R.id.b_positive_answer).setOnClickListener {
        onPositiveClickListener()
        alertDialogBuilder.dismiss()
    }

    alertDialogView.findViewById<TextView>(R.id.b_negative_answer).text = negativeAnswerText

    // Both buttons dismiss after their own callback, so the caller learns which answer was chosen
    // only from which callback runs.
    alertDialogView.findViewById<TextView>(R.id.b_negative_answer).setOnClickListener {
        onNegativeClickListener()
        alertDialogBuilder.dismiss()
    }

}

/**
 * InflateParams is suppressed because the layout below is inflated with a null parent, the usual
 * case for a dialog's content view.
 */
@SuppressLint("InflateParams")
fun showDialogBigSmallVerticalButtons(
    context: Context,
    title: String?,
    text: String?,
    bigButtonText: String,
    smallButtonText: String,
    onBigButtonClickListener: () -> Unit,
    onSmallButtonClickListener: () -> Unit
) {
    // The style reaches only the builder's context, while the inflater below still uses the plain
    // context, so the inflated views take the caller's theme.
    val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.BottomSheetDialog))
    val view =
        LayoutInflater.from(context).inflate(R.layout.alert_dialog_big_small_button, null)
    builder.setView(view)
    // create() builds the dialog without showing it, so the window can be changed and the views
    // filled before show() at the end.
    val dialog = builder.create()
    val window = dialog.window
    // Clearing the window background leaves only the layout's own drawing visible around the
    // content.
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // Here the title and text are only hidden and never set VISIBLE, so they rely on the layout
    // showing them to begin with.
    if (!title.isNullOrEmpty()) {
        view.findViewById<TextView>(R.id.title).text = title
    } else {
        view.findViewById<TextView>(R.id.title).visibility = View.GONE
    }

    if (!text.isNullOrEmpty()) {
        view.findViewById<TextView>(R.id.text).text = text
    } else {
        view.findViewById<TextView>(R.id.text).visibility = View.GONE
    }

    // The big action is a Button, but the small one is a clickable TextView; both are looked up
    // again by id when their listeners are attached.
    view.findViewById<Button>(R.id.button_big).text = bigButtonText
    view.findViewById<TextView>(R.id.button_textview_small).text = smallButtonText

    view.findViewById<Button>(R.id.button_big).setOnClickListener {
        onBigButtonClickListener()
        dialog.dismiss()
    }

    view.findViewById<TextView>(R.id.button_textview_small).setOnClickListener {
        onSmallButtonClickListener()
        dialog.dismiss()
    }

    dialog.show()
}
