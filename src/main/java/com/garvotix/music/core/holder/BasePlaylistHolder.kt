/*
 * Base holder for playlist items: setting playlist, even to null or the same value, immediately
 * triggers updateData.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Playlist

abstract class BasePlaylistHolder(view: View) : RecyclerView.ViewHolder(view) {

    var playlist: Playlist? = null
        set(value) {
            field = value
            updateData()
        }

    abstract fun updateData()
}
