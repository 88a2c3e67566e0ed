/*
 * Shows a mutable list of artists as large rows, one `PeopleLargeHolder` per row. Callers fill
 * `items` and notify the adapter themselves.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.holder.PeopleLargeHolder

/** A list of large artist rows (search "show all", My Music's liked artists). */
class PeopleLargeAdapter : RecyclerView.Adapter<PeopleLargeHolder>() {
    val items: MutableList<People> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeopleLargeHolder {
        // Square image: one dimension gives both the width and the height.
        val size = parent.resources.getDimensionPixelSize(R.dimen.screens_card_image_size)
        return PeopleLargeHolder(parent, size, size)
    }

    override fun onBindViewHolder(holder: PeopleLargeHolder, position: Int) {
        // Binding only sets the `people` property on the holder.
        holder.people = items[position]
    }

    override fun getItemCount() = items.size
}
