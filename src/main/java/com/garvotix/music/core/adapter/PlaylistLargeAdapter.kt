/*
 * Shows the user's playlists as large rows. It keeps its own copy of the items and redraws the
 * whole list whenever `setItems` replaces them.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.holder.PlaylistLargeHolder

/** The user's playlists as large rows: name, track count and a cover made of the tracks' covers. */
class PlaylistLargeAdapter : RecyclerView.Adapter<PlaylistLargeHolder>() {
    private val items = ArrayList<PlaylistInfo>()

    fun setItems(newItems: List<PlaylistInfo>?) {
        // The list is cleared first, so passing null leaves the adapter empty.
        items.clear()
        newItems?.let { items.addAll(it) }
        // Full refresh: no per-item change animation.
        notifyDataSetChanged()
    }

    fun isEmpty() = items.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistLargeHolder {
        val size = parent.resources.getDimensionPixelSize(R.dimen.screens_card_image_size)
        return PlaylistLargeHolder(parent, size, size)
    }

    override fun onBindViewHolder(holder: PlaylistLargeHolder, position: Int) {
        val info = items[position]
        // Each row needs both the playlist and its tracks, which the holder uses to build the
        // cover.
        holder.setPlaylist(info.playlist, info.tracks)
    }

    override fun getItemCount() = items.size
}
