/*
 * A click listener that dismisses the alert dialog it was built with, whichever view was clicked.
 */
package com.garvotix.music.selection.ui

import android.app.AlertDialog
import android.view.View

internal class FragmentSelectionSetupReadMoreButtonInlinedLetLambda1x1(private val alertDialog: AlertDialog) :
    View.OnClickListener {

    override fun onClick(v: View?) = alertDialog.dismiss()
}
