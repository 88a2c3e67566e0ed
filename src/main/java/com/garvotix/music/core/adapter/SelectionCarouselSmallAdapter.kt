/*
 * Shows selection cards in a horizontal RecyclerView. In infinite mode it reports a huge item
 * count and maps each position back onto `items` by remainder, so scrolling never reaches an end.
 */
package com.garvotix.music.core.adapter

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionCarouselItemHolder

/**
 * A horizontal carousel of small selection cards. An [infinite] carousel (the catalog's slider) repeats its
 * items without end and starts at [initialPosition], in the middle, on the first item.
 */
class SelectionCarouselSmallAdapter(private val infinite: Boolean) : RecyclerView.Adapter<SelectionCarouselItemHolder>() {
    /**
     * Entries that are not `Selection` are allowed; they bind as null.
     */
    val items: MutableList<Any> = mutableListOf()

    val initialPosition: Int
        get() = if (!infinite || items.isEmpty()) 0 else (Int.MAX_VALUE / 2).let { it - it % items.size }

    val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val space = parent.resources.getDimensionPixelSize(R.dimen.screens_carousel_space)
            outRect.right = space
            // An infinite carousel gets no left gap, since its position 0 is never near the
            // screen.
            if (!infinite && parent.getChildAdapterPosition(view) == 0) {
                outRect.left = space
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionCarouselItemHolder {
        val size = parent.resources.getDimensionPixelSize(R.dimen.screens_carousel_cover_size)
        return SelectionCarouselItemHolder(parent, size, size)
    }

    override fun onBindViewHolder(holder: SelectionCarouselItemHolder, position: Int) {
        // The remainder maps any position onto `items`, and `as?` gives null for entries that are
        // not `Selection`.
        holder.selection = items[position % items.size] as? Selection
    }

    /**
     * An empty list reports 0 even in infinite mode, so `onBindViewHolder` never takes a remainder
     * by zero.
     */
    override fun getItemCount() = if (infinite && items.isNotEmpty()) Int.MAX_VALUE else items.size
}
