/*
 * Binds a selection to a card row: the title, the description as subtitle and a resized cover with
 * a wide selection placeholder. updateData returns early while no selection is set. A tap opens
 * the selection captured in that call through the injected Navigation, then runs the optional
 * clicked callback.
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

/** A large selection row: cover, title and description; a tap opens the selection. */
class SelectionLargeHolder(parent: ViewGroup, private val imageWidth: Int, private val imageHeight: Int) :
    BaseSelectionHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_screens_card, parent, false)),
    KoinComponent {

    var clicked: (() -> Unit)? = null

    val navigation: Navigation by inject()

    override fun updateData() {
        val selection = selection ?: return

        itemView.findViewById<TextView>(R.id.card_title).text = selection.title
        // A null description becomes an empty subtitle, so a recycled row does not keep the
        // previous selection's text.
        itemView.findViewById<TextView>(R.id.card_subtitle).text = selection.description ?: ""

        val imageView = itemView.findViewById<SimpleDraweeView>(R.id.card_image)
        ImageManager.setImage(selection.cover, imageView, imageWidth, imageHeight, ResizeType.resize, R.drawable.stub_selection_cover_wide, true)

        itemView.setOnClickListener {
            navigation.showSelection(selection)
            clicked?.invoke()
        }
    }
}
