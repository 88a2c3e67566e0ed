/*
 * Draws one page of the recommendation carousel as a LinearLayout of track rows. bindData clears
 * the layout and builds a fresh TrackLargeInCarouselHolder for each track on the page, with square
 * covers. Each row's play callback starts playback of the whole section list at that track's
 * position, not only this page's tracks. Pages other than the last get a right margin that spaces
 * them apart.
 */
package com.garvotix.music.recommendations.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.holder.TrackLargeInCarouselHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ThemeUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsTracksPageHolder(private val parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_tracks_page, parent, false)), KoinComponent {

    private val themeUtils: ThemeUtils by inject()
    private val context: Context by inject()
    /**
     * The cover size is computed once per holder from the injected context as 60dp in pixels, and
     * it is passed as both size arguments to each row.
     */
    private val coverViewSize: Int = Dimens.dpToPx(context, 60)
    private val playerHelper: PlayerHelper by inject()

    /**
     * allTracks is the full list that playback uses, while tracks is the part of it drawn on this
     * page.
     */
    fun bindData(allTracks: ArrayList<Track>, tracks: ArrayList<Track>, pageIsLast: Boolean) {
        val tracksLayout = itemView.findViewById<LinearLayout>(R.id.tracks)
        tracksLayout.dividerDrawable = ContextCompat.getDrawable(parent.context,
            themeUtils.getDrawable(parent.context, R.attr.list_divider))
        val layoutParams = tracksLayout.layoutParams
        (layoutParams as RecyclerView.LayoutParams).rightMargin =
                if (pageIsLast) 0 else Dimens.dpToPx(context, 10)
        tracksLayout.layoutParams = layoutParams
        // Rows from an earlier bind are removed first, because otherwise a recycled holder would
        // keep stacking rows.
        tracksLayout.removeAllViews()
        for (track in tracks) {
            val holder = TrackLargeInCarouselHolder(parent, object : BaseTrackHolder.Callback {
                override fun playTrack(track: Track) {
                    // indexOf returns the first equal track, so a repeated track starts from its
                    // first copy, and a track not in allTracks gives -1.
                    playerHelper.playGeneric(allTracks, allTracks.indexOf(track))
                }

            }, coverViewSize, coverViewSize)
            holder.setTrack(track)
            tracksLayout.addView(holder.itemView)
        }
    }
}
