/*
 * Base holder for station items whose callback can be replaced after construction. setStation
 * stores the station, then calls updateData followed by updateDownload.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Station

abstract class BaseStationHolder(view: View, private var callback: Callback?) : RecyclerView.ViewHolder(view) {

    internal var station: Station? = null

    abstract fun updateData()

    abstract fun updateCanPlay()

    abstract fun updateDownload()

    abstract fun updateLike(isLiked: Boolean)

    interface Callback {
        fun playStation(station: Station)
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Assigning the station property directly skips both of these updates.
     */
    fun setStation(station: Station) {
        this.station = station
        updateData()
        updateDownload()
    }
}
