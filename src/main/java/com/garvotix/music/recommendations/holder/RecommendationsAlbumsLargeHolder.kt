/*
 * A RecyclerView row that shows one showcase as a snapping carousel of large album cards, each
 * bound with the showcase's tracks listed for that album. setShowCase skips a rebind when the
 * showcase's hash matches the last one bound. The more button broadcasts the showcase slug under
 * VmFragmentRecommendations' show-more action only when the showcase has pages.
 */
package com.garvotix.music.recommendations.holder

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.AlbumLargeHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Витрина популярных альбомов: карусель больших карточек альбомов с их треками
 */
class RecommendationsAlbumsLargeHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_tracks, parent, false)
), KoinComponent {

    private val context: Context by inject()
    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val pager: DiscreteScrollView = itemView.findViewById(R.id.pager)
    private val moreButton: View = itemView.findViewById(R.id.more_button)
    private val pagerAdapter = AlbumsAdapter()
    /**
     * Hash of the last showcase bound, or -1 before the first bind. Compared in setShowCase to
     * skip repeat binds.
     */
    private var currentShowCaseHash = -1

    init {
        itemView.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(
            themeUtils.getColor(parent.context, R.attr.arrow_color),
            PorterDuff.Mode.SRC_ATOP)
        // Moving to a neighbouring item takes 100 ms.
        pager.setItemTransitionTimeMillis(100)
    }

    fun setShowCase(showCaseData: ShowCaseData) {
        val showCase = showCaseData.showCase ?: return
        val newHash = showCase.hashCode()
        // Equal hashes count as the same content, so a rebind from the outer list does not reset
        // the carousel by setting its adapter again.
        if (currentShowCaseHash == newHash) return
        currentShowCaseHash = newHash

        itemView.findViewById<TextView>(R.id.title).text = showCase.title
        pagerAdapter.showCase = showCase
        pager.adapter = pagerAdapter
        pagerAdapter.notifyDataSetChanged()

        // With no pages the button is hidden rather than left without a listener.
        if (showCase.pages == 0) {
            moreButton.visibility = View.GONE
        } else {
            moreButton.visibility = View.VISIBLE
            // The listener is replaced on each new showcase, so a click sends the slug of the
            // showcase shown now.
            moreButton.setOnClickListener {
                val showMore = Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
                showMore.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, showCase.slug)
                bm.sendBroadcast(showMore)
            }
        }
    }

    private inner class AlbumsAdapter : RecyclerView.Adapter<AlbumLargeHolder>() {
        /**
         * Square 140 dp covers, converted to pixels once per adapter.
         */
        private val coverSize = Dimens.dpToPx(context, 140)
        var showCase: ShowCase? = null

        /**
         * 0 before any showcase is set or when it has no albums.
         */
        override fun getItemCount() = showCase?.albums?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AlbumLargeHolder(parent, coverSize, coverSize)

        override fun onBindViewHolder(holder: AlbumLargeHolder, position: Int) {
            val showCase = showCase ?: return
            val album: Album = showCase.albums[position]
            holder.setAlbum(album, albumTracks(showCase, album))
        }

        // Треки альбома из витрины, в порядке их id в tracksForAlbums
        private fun albumTracks(showCase: ShowCase, album: Album): ArrayList<Track> {
            // An album with no entry in tracksForAlbums gets an empty track list.
            val ids = showCase.tracksForAlbums[album.id] ?: return ArrayList()
            // Each id is looked up by a linear search of showCase.tracks, and ids with no matching
            // track are dropped. For example, ids [5, 9, 7] with tracks holding only 7 and 5 give
            // [5, 7].
            return ArrayList(ids.mapNotNull { id -> showCase.tracks.firstOrNull { it.getId() == id } })
        }
    }
}
