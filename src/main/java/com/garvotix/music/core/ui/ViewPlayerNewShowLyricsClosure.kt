/*
 * Click listener that dismisses the bottom sheet dialog it was built with, no matter which view
 * was clicked.
 */
package com.garvotix.music.core.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ViewPlayerNewShowLyricsClosure(val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        bottomSheetDialog.dismiss()
    }
}
