/*
 * A click listener that dismisses the wrapped AlertDialog on any click.
 */
package com.garvotix.music.profile.ui

import android.app.AlertDialog
import android.view.View

internal class FragmentChangeSubscriptionShowDialogClosure(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
