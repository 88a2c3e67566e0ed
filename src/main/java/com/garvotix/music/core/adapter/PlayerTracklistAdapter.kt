/*
 * Shows the player queue in a RecyclerView. It reorders and removes entries in place in the list
 * it holds, and notifies the view after each change. Every holder gets the same list object, so
 * the holders and the adapter share the queue order.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.holder.PlayerTracklistHolder
import java.util.Collections

/** The player's queue; items are dragged by their handle ([PlayerTracklistHolder.DragListener]) and swiped away */
class PlayerTracklistAdapter(
    private var items: MutableList<IPlayable>,
    private val listener: PlayerTracklistHolder.DragListener?
) : RecyclerView.Adapter<PlayerTracklistHolder>() {

    /**
     * Holders get the list that is current when they are created; after `setList`, holders created
     * earlier still refer to the old list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerTracklistHolder =
        PlayerTracklistHolder(parent, items, listener)

    override fun onBindViewHolder(holder: PlayerTracklistHolder, position: Int) {
        holder.setItem(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * The item id is the playable's id widened to Long.
     */
    override fun getItemId(position: Int): Long = items[position].getId().toLong()

    fun setList(list: MutableList<IPlayable>) {
        // This replaces the list without any notification, so the caller must refresh the view.
        items = list
    }

    fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps carry the item to its new place and shift the items in between by one.
        // Moving from 1 to 4 swaps (1,2), (2,3) and (3,4), so the item at 1 ends up at 4 and items
        // 2 to 4 move up to 1 to 3.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) Collections.swap(items, i, i + 1)
        } else {
            for (i in fromPosition downTo toPosition + 1) Collections.swap(items, i, i - 1)
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    fun onItemRemoved(position: Int) {
        // Positions outside the list, such as -1, are ignored, so nothing is removed or notified.
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }
}
