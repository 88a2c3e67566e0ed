/*
 * Binds an album to a small list item. Its name goes to the text view, and its cover is loaded
 * through ImageManager at the constructor's width and height with a stub drawable. A click opens
 * the album through the injected Navigation, then runs the optional clicked callback.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.facebook.drawee.view.SimpleDraweeView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AlbumSmallHolder(parent: ViewGroup, private val imageWidth: Int, private val imageHeight: Int) :
    BaseAlbumHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_track_small, parent, false)),
    KoinComponent {

    var clicked: (() -> Unit)? = null

    /**
     * Koin resolves this lazily on first access, which happens inside the click listener.
     */
    val navigation: Navigation by inject()

    override fun updateData() {
        // A null album returns early, so a recycled item keeps its old text, image and click
        // listener.
        val album = album ?: return

        itemView.findViewById<TextView>(R.id.small_item_textview).text = album.name

        val cover = album.cover

        val albumCoverImageView = itemView.findViewById<SimpleDraweeView>(R.id.small_item_imageview)
        ImageManager.setImage(cover, albumCoverImageView, imageWidth, imageHeight, ResizeType.resize, R.drawable.stub_album_cover, true)

        // The listener captures the local non-null album, so it keeps opening that album until
        // updateData runs again.
        itemView.setOnClickListener {
            navigation.showAlbum(album)
            clicked?.invoke()
        }
    }
}
