/*
 * Large track holder variant for lists that moves the cover right by adding a left margin once the
 * parent holder has set up its views.
 */
package com.garvotix.music.core.holder

import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvotix.music.core.util.Dimens

open class TrackLargeInListHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback?, coverWidth: Int, covetHeight: Int) : TrackLargeHolder(parent, callback, coverWidth, covetHeight) {
    init {
        // add left margin to the cover
        val params = cover.layoutParams as ConstraintLayout.LayoutParams
        // The 20 dp margin is converted to pixels with the parent's context, so its width scales
        // with screen density.
        params.leftMargin = Dimens.dpToPx(parent.context, 20)
        cover.layoutParams = params
    }
}
