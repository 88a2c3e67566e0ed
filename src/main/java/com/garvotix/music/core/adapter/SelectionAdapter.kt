/*
 * Shows a mutable list of selections as large rows, one `SelectionLargeHolder` per row. Callers
 * fill `items` and notify the adapter themselves.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionLargeHolder

/** A list of large selection rows (search "show all"). */
class SelectionAdapter : RecyclerView.Adapter<SelectionLargeHolder>() {
    val items: MutableList<Selection> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionLargeHolder {
        // Square image: one dimension gives both the width and the height.
        val size = parent.resources.getDimensionPixelSize(R.dimen.screens_card_image_size)
        return SelectionLargeHolder(parent, size, size)
    }

    override fun onBindViewHolder(holder: SelectionLargeHolder, position: Int) {
        // Binding only sets the `selection` property on the holder.
        holder.selection = items[position]
    }

    override fun getItemCount() = items.size
}
