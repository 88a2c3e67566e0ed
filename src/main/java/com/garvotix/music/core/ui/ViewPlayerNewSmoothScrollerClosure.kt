/*
 * Smooth scroller for a RecyclerView whose vertical scrolls line the target item up with the
 * list's start edge.
 */
package com.garvotix.music.core.ui

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class ViewPlayerNewSmoothScrollerClosure internal constructor(
    private val context: Context,
    scrollerContext: Context
) : LinearSmoothScroller(scrollerContext) {
    /**
     * Lines the target's top up with the top of the RecyclerView, even when the item is already
     * partly visible.
     */
    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }
}
