/*
 * Compact track row that shows a cover and a name and plays the track when tapped. updateData
 * binds the cover, the title and the click handler from the inherited track. updateCanPlay dims
 * the row when the track cannot play now. Download and like updates do nothing for this row.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class TrackSmallHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback, private val coverWidth: Int, private val coverHeight: Int) : BaseTrackHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_track_small, parent, false), callback), KoinComponent {
    // inject prefs
    private val prefs: Prefs by inject()

    private val coverImageView = itemView.findViewById<View>(tj.megamusic.R.id.small_item_imageview) as SimpleDraweeView
    private val nameTextView = itemView.findViewById<View>(tj.megamusic.R.id.small_item_textview) as TextView

    override fun updateData() {
        ImageManager.setImage(
                track.cover, coverImageView, coverWidth, coverHeight,
                ResizeType.resize, R.drawable.stub_track_cover, false, false, prefs.isOffline)
        nameTextView.text = track.name
        // The listener is set again on each bind and reads track only when clicked, so it plays
        // whichever track the holder has at tap time.
        itemView.setOnClickListener {
            callback?.playTrack(track)
        }
    }

    override fun updateCanPlay() {
        // Launched on the Main dispatcher so the alpha change runs on the UI thread, whichever
        // thread calls this.
        CoroutineScope(Dispatchers.Main).launch {
            if (track.canPlayNow()){
                itemView.alpha = 1.0f
            }
            else {
                // A track that cannot play now is drawn at 35% opacity.
                itemView.alpha = 0.35f
            }
        }
    }

    override fun updateDownload() {

    }

    override fun updateLike(isLiked: Boolean) {

    }
}
