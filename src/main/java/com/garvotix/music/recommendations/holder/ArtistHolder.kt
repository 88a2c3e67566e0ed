/*
 * Shows one artist row with its name, a round cover image and a liked marker. The click listener
 * receives the artist id and returns the new selected state. The holder stores that state and
 * shows or hides the marker to match, so the caller decides what selection means.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager
import com.facebook.drawee.view.SimpleDraweeView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ArtistHolder(
        parent: ViewGroup,
        val listener: (Int) -> Boolean,
        private val imageWidth: Int,
        private val imageHeight: Int
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_artist, parent, false)),
        KoinComponent {
    /**
     * Read on each bind to check offline mode.
     */
    private val prefs: Prefs by inject()

    private val genreItem: ConstraintLayout = itemView.findViewById(R.id.artist_item)
    private val artistIcon: SimpleDraweeView = itemView.findViewById(R.id.artist_icon)
    private val artistLikeIcon: ImageView = itemView.findViewById(R.id.artist_liked)
    private val title: TextView = itemView.findViewById(R.id.artist_title)

    /**
     * Set from bindData, then replaced by the listener's result on each click.
     */
    private var isSelected = false

    fun bindData(obj: Any, selected: Boolean) {
        val artist = obj as People

        title.text = artist.name

        this.isSelected = selected
        changeSelection()

        // In offline mode the cover is loaded only from cache.
        ImageManager.setImage(artist.cover, artistIcon, imageWidth, imageHeight, ResizeType.resize,
                R.drawable.stub_artist_cover, circle = true, onlyCache = prefs.isOffline())

        // The click handler is set again on every bind, so a recycled holder passes the id of the
        // artist it currently shows.
        genreItem.setOnClickListener {
            this.isSelected = listener(artist.id)

            changeSelection()
        }
    }

    private fun changeSelection() {
        // GONE rather than INVISIBLE, so an unselected marker takes no layout space.
        artistLikeIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
    }
}
