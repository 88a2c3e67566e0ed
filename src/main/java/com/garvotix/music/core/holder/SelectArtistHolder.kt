/*
 * Binds one artist row: it loads the artist cover into a small image view as a fixed 36 dp square
 * and shows the artist name in white. Koin supplies the context, used for the size and the color,
 * and the Prefs whose offline flag is passed to the image load.
 */
package com.garvotix.music.core.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.facebook.drawee.view.SimpleDraweeView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import tj.megamusic.R

class SelectArtistHolder(private val view: View) : RecyclerView.ViewHolder(view), KoinComponent {

    private val context: Context by inject()
    private val prefs: Prefs by inject()
    /**
     * Computed once per holder, so every artist bound to it reuses the same pixel size for both
     * width and height.
     */
    private val iconSize = Dimens.dpToPx(context, 36)

    fun setArtist(artist: People) {
        view.findViewById<SimpleDraweeView>(R.id.small_item_imageview).apply {
            ImageManager.setImage(artist.cover, this, iconSize, iconSize, ResizeType.resize, com.garvotix.music.R.drawable.stub_artist_cover, false, true, prefs.isOffline())
        }
        view.findViewById<TextView>(R.id.small_item_textview).apply {
            text = artist.name
            setTextColor(ContextCompat.getColor(context, com.garvotix.music.R.color.white))
        }
    }
}
