package com.garvotix.music.core.ui

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvotix.music.R

/**
 * Color callback that sets the artist-selection container's background to the given color, or does
 * nothing when the view is null.
 */
internal class ViewPlayerNewShowSelectArtistDialogClosure2(val view: View?) : (Int) -> Unit {
    override operator fun invoke(color: Int) {
        view?.findViewById<ConstraintLayout?>(R.id.select_artist_container)?.setBackgroundColor(color)
    }
}
