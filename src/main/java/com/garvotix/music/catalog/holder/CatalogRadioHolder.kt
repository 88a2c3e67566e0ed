/*
 * Shows the catalog's radio stations as a horizontal list inside a row of the outer catalog list.
 * setItems copies the stations into a list shared with StationsAdapter. Each StationHolder binds
 * one station and reports taps through BaseStationHolder.Callback. playStation hands the whole
 * list, with the tapped index, to PlayerHelper.playRadio.
 */
package com.garvotix.music.catalog.holder

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.holder.BaseStationHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.facebook.drawee.view.SimpleDraweeView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Строка радиостанций каталога; нажатие на станцию запускает её
 */
class CatalogRadioHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_horizontal_list, parent, false)
), KoinComponent, BaseStationHolder.Callback {

    private val context: Context by inject()
    private val playerHelper: PlayerHelper by inject()
    private val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
    private val title: TextView = itemView.findViewById(R.id.title)

    /**
     * Owned by this holder and read by StationsAdapter; setItems replaces its contents in place.
     */
    private val stations = mutableListOf<Station>()
    private val stationsAdapter = StationsAdapter()
    private val dp10 = Dimens.dpToPx(context, 10)
    private val dp20 = Dimens.dpToPx(context, 20)

    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Same spacing as the news row: 20dp outside the first and last items and 10dp between
            // items.
            val left = if (position == 0) dp20 else 0
            val right = if (position == parent.adapter!!.itemCount - 1) dp20 else dp10
            outRect.set(left, 0, right, 0)
        }
    }

    init {
        title.setText(R.string.catalog_title_radio)
        recycler.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
        recycler.addItemDecoration(decoration)
    }

    fun setItems(items: List<Station>) {
        stations.clear()
        stations.addAll(items)
        // Reassigning the adapter and notifying rebinds every station after the list is replaced.
        recycler.adapter = stationsAdapter
        stationsAdapter.notifyDataSetChanged()
    }

    override fun playStation(station: Station) {
        // Plays the whole row as a queue starting at the tapped station; indexOf finds the first
        // equal station and gives -1 if it is not in the list.
        playerHelper.playRadio(stations, stations.indexOf(station))
    }

    private inner class StationsAdapter : RecyclerView.Adapter<StationHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StationHolder(parent, this@CatalogRadioHolder)

        override fun onBindViewHolder(holder: StationHolder, position: Int) {
            holder.setStation(stations[position])
        }

        override fun getItemCount() = stations.size
    }

    private class StationHolder(parent: ViewGroup, private val callback: BaseStationHolder.Callback) : BaseStationHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_radio, parent, false), callback
    ) {
        private val cover: SimpleDraweeView = itemView.findViewById(R.id.radio_cover)
        private val title: TextView = itemView.findViewById(R.id.radio_title)
        /**
         * The cover's layout width is read once and used as both the requested image width and
         * height.
         */
        private val coverSize = cover.layoutParams.width

        init {
            // A tap before a station is bound does nothing.
            itemView.setOnClickListener { station?.let { callback.playStation(it) } }
        }

        override fun updateData() {
            val station = station ?: return
            title.text = station.title
            ImageManager.setImage(station.cover, cover, coverSize, coverSize, ResizeType.resize, R.drawable.stub_album_cover)
            // Dimming is refreshed whenever the data is rebound.
            updateCanPlay()
        }

        override fun updateCanPlay() {
            // A station that can't play now is drawn at half opacity; an unbound station stays
            // fully opaque.
            itemView.alpha = if (station?.canPlayNow() == false) 0.5f else 1f
        }

        /**
         * This row shows no download or like state, so both updates are empty.
         */
        override fun updateDownload() {
        }

        override fun updateLike(isLiked: Boolean) {
        }
    }
}
