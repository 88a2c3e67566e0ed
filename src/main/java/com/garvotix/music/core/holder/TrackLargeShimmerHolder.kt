/*
 * Placeholder row that inflates a shimmer layout and starts its animation as soon as the holder is
 * created.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.facebook.shimmer.ShimmerFrameLayout

class TrackLargeShimmerHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
                .inflate(R.layout.item_track_large_shimmer, parent, false)) {
    init {
        startAnimation()
    }

    fun startAnimation() {
        val layout = itemView as ShimmerFrameLayout
        // The started check lets callers run startAnimation again, such as on rebind, without
        // restarting a shimmer that is already running.
        if (!layout.isAnimationStarted) {
            layout.startShimmerAnimation()
        }
    }
}
