/*
 * Shows a mutable list of albums as rows in a RecyclerView, one `AlbumHolder` per row. Callers
 * fill `items` directly, and since nothing here calls a notify method, they must notify the
 * adapter themselves.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumHolder

/** A list of album rows (search "show all", My Music's liked albums). */
class AlbumAdapter : RecyclerView.Adapter<AlbumHolder>() {
    val items: MutableList<Album> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {
        // The same dimension serves as both width and height, so every row's image is square.
        val size = parent.resources.getDimensionPixelSize(R.dimen.screens_card_image_size)
        return AlbumHolder(parent, size, size)
    }

    override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
        // Setting `album` is all the binding there is, so the holder draws the row from that
        // value.
        holder.album = items[position]
    }

    override fun getItemCount() = items.size
}
