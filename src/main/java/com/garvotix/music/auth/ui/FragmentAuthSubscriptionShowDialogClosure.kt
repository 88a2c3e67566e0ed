/*
 * Click listener that dismisses its captured alert dialog, ignoring the clicked view.
 */
package com.garvotix.music.auth.ui

import android.app.AlertDialog
import android.view.View

internal class FragmentAuthSubscriptionShowDialogClosure(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
