/*
 * Show listener that opens the bottom sheet dialog fully expanded as soon as it appears. It
 * reaches the sheet's behavior through the dialog's design_bottom_sheet view.
 */
package com.garvotix.music.core.ui

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import com.garvotix.music.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ViewPlayerNewShowLyricsClosure3(val bottomSheetDialog: BottomSheetDialog) :
    DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        // The cast throws if that view is absent or is not a FrameLayout.
        val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // With skipCollapsed on, dragging down hides the sheet rather than stopping at a collapsed
        // height. isHideable must also be true for hiding to work.
        behavior.skipCollapsed = true
        behavior.isHideable = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
