/*
 * Binds an artist to a card row: the name as title, an empty subtitle and a resized photo with an
 * artist placeholder. updateData returns early while no artist is set. A tap opens the artist
 * bound in that call through the injected Navigation, then runs the optional clicked callback.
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

/** A small artist row (search suggestions): photo and name; a tap opens the artist. */
class PeopleSmallHolder(parent: ViewGroup, private val imageWidth: Int, private val imageHeight: Int) :
    BasePeopleHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_screens_card, parent, false)),
    KoinComponent {

    var clicked: (() -> Unit)? = null

    val navigation: Navigation by inject()

    override fun updateData() {
        val people = people ?: return

        itemView.findViewById<TextView>(R.id.card_title).text = people.name
        // The subtitle is set to empty on every bind, so the card's subtitle slot never keeps
        // earlier text.
        itemView.findViewById<TextView>(R.id.card_subtitle).text = ""

        val imageView = itemView.findViewById<SimpleDraweeView>(R.id.card_image)
        ImageManager.setImage(people.cover, imageView, imageWidth, imageHeight, ResizeType.resize, R.drawable.stub_artist_cover, true)

        // The listener is replaced on each bind, and clicked is null-checked, so a holder without
        // a callback still navigates.
        itemView.setOnClickListener {
            navigation.showPeople(people)
            clicked?.invoke()
        }
    }
}
