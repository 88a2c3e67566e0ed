/*
 * Shows albums as small cards in a horizontal RecyclerView, with a companion item decoration that
 * spaces the cards. Callers fill `items` and notify the adapter themselves.
 */
package com.garvotix.music.core.adapter

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumCarouselItemHolder

/** A horizontal carousel of small album cards (My Music's liked albums). */
class AlbumCarouselSmallAdapter : RecyclerView.Adapter<AlbumCarouselItemHolder>() {
    val items: MutableList<Album> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumCarouselItemHolder {
        // Carousel covers use their own dimension, the same for width and height.
        val size = parent.resources.getDimensionPixelSize(R.dimen.screens_carousel_cover_size)
        return AlbumCarouselItemHolder(parent, size, size)
    }

    override fun onBindViewHolder(holder: AlbumCarouselItemHolder, position: Int) {
        holder.album = items[position]
    }

    override fun getItemCount() = items.size

    companion object {
        /** Space between the cards, and before the first one. */
        fun getItemDecoration(): RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
            // Every card gets the gap on its right and only the first card gets it on its left, so
            // with a 16 px space and three cards the layout runs 16|card|16|card|16|card|16 and no
            // gap is doubled.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val space = parent.resources.getDimensionPixelSize(R.dimen.screens_carousel_space)
                outRect.right = space
                // For a view being removed, `getChildAdapterPosition` gives NO_POSITION (-1), so
                // that view gets no left gap.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = space
                }
            }
        }
    }
}
