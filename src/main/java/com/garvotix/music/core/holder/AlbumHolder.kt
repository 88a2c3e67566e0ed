/*
 * Binds an album to a card row: the title, the comma-joined artist names and a resized cover with
 * an album placeholder. updateData does nothing while no album is set. The tap listener captures
 * the album of that call, opens it through the injected Navigation, then runs the optional clicked
 * callback.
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

/** An album row: cover, name and artists; a tap opens the album. */
class AlbumHolder(parent: ViewGroup, private val imageWidth: Int, private val imageHeight: Int) :
    BaseAlbumHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_screens_card, parent, false)),
    KoinComponent {

    var clicked: (() -> Unit)? = null

    val navigation: Navigation by inject()

    override fun updateData() {
        val album = album ?: return

        itemView.findViewById<TextView>(R.id.card_title).text = album.name
        // With no artists the joined text is empty, so the subtitle is blank.
        itemView.findViewById<TextView>(R.id.card_subtitle).text = album.peoples.joinToString(", ") { it.name }

        val imageView = itemView.findViewById<SimpleDraweeView>(R.id.card_image)
        ImageManager.setImage(album.cover, imageView, imageWidth, imageHeight, ResizeType.resize, R.drawable.stub_album_cover, true)

        // Each bind replaces the previous listener, so a recycled row opens the album it now
        // shows.
        itemView.setOnClickListener {
            navigation.showAlbum(album)
            clicked?.invoke()
        }
    }
}
