/*
 * Shows a titled carousel of track pages, three tracks to a page, with the right arrow hidden and
 * a 100 ms item transition. setItems copies the tracks into the one adapter's list, attaches the
 * adapter again and notifies it. The adapter splits the list into pages. Each page holder gets the
 * full list, its own slice, and a flag that marks the last page.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.recommendations.holder.RecommendationsTracksPageHolder
import com.yarolegovich.discretescrollview.DiscreteScrollView

/**
 * Строка с заголовком и каруселью треков, по несколько треков на странице
 */
class TracksCarouselHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_tracks, parent, false)
) {

    private val pager: DiscreteScrollView = itemView.findViewById(R.id.pager)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val pagesAdapter = PagesAdapter()

    init {
        itemView.findViewById<View>(R.id.right_arrow_image).visibility = View.GONE
        pager.setItemTransitionTimeMillis(100)
    }

    fun setItems(tracks: List<Track>, title: String) {
        this.title.text = title
        // The list is cleared before copying, so a second call replaces the tracks instead of
        // adding to them.
        pagesAdapter.tracks.clear()
        pagesAdapter.tracks.addAll(tracks)
        pager.adapter = pagesAdapter
        pagesAdapter.notifyDataSetChanged()
    }

    fun setItems(showCase: ShowCase) {
        setItems(showCase.tracks, showCase.title)
    }

    private class PagesAdapter : RecyclerView.Adapter<RecommendationsTracksPageHolder>() {
        // количество треков на одной странице
        private val pageSize = 3
        val tracks = ArrayList<Track>()

        /**
         * Ceiling division: 7 tracks give (7 + 2) / 3 = 3 pages, 6 tracks give 2, and an empty
         * list gives 0 pages.
         */
        override fun getItemCount() = (tracks.size + pageSize - 1) / pageSize

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RecommendationsTracksPageHolder(parent)

        override fun onBindViewHolder(holder: RecommendationsTracksPageHolder, position: Int) {
            val start = position * pageSize
            // The last page may be short. With 7 tracks, page 2 runs from 6 to min(9, 7) = 7,
            // which holds one track, and end equals the size, so that page is flagged as last.
            val end = minOf(start + pageSize, tracks.size)
            // subList is a view of tracks. Copying it into a new ArrayList keeps the page
            // unchanged when tracks is cleared on the next setItems.
            holder.bindData(tracks, ArrayList(tracks.subList(start, end)), end == tracks.size)
        }
    }
}
