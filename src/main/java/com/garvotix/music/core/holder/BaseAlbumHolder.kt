/*
 * Base holder for album items: assigning album stores it and calls updateData at once, even for
 * null or unchanged values.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Album

abstract class BaseAlbumHolder(view: View) : RecyclerView.ViewHolder(view) {

    var album: Album? = null
        set(value) {
            field = value
            updateData()
        }

    abstract fun updateData()
}
