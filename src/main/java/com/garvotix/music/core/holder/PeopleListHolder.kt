/*
 * Fills a vertical list of artist rows from a show case, building a new PeopleLargeHolder for each
 * artist with a square image whose side comes from a dimension resource.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.ShowCase

/** A show case of artists as a list (the top searches): one PeopleLargeHolder row each. */
class PeopleListHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_screens_people_list, parent, false)) {

    private val itemsLayout: LinearLayout = itemView.findViewById(R.id.people_list_items)

    fun setItems(showCase: ShowCase) {
        // Old rows are removed first, so binding again does not append duplicates, and an empty
        // show case leaves the list empty.
        itemsLayout.removeAllViews()
        val size = itemView.resources.getDimensionPixelSize(R.dimen.screens_card_image_size)
        showCase.peoples.forEach { people ->
            val holder = PeopleLargeHolder(itemsLayout, size, size)
            holder.people = people
            itemsLayout.addView(holder.itemView)
        }
    }
}
