/*
 * Shows genre categories between one header row and one footer row, mapping adapter position p to
 * items[p - 1]. getItemViewType chooses the holder, and each genre row gets its Category, whether
 * its id is in itemsSelected, and the listener for taps.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.recommendations.holder.GenreHolder
import com.garvotix.music.recommendations.holder.SelectGenresFooterHolder
import com.garvotix.music.recommendations.holder.SelectGenresHeaderHolder
import java.util.ArrayList
import org.koin.standalone.KoinComponent

class GenreAdapter(val listener: (categoryId: Int) -> Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    var items = arrayListOf<Category>()
    /**
     * Ids of selected categories. The adapter never changes this list, so callers update it and
     * notify the adapter.
     */
    var itemsSelected: ArrayList<Int> = arrayListOf()

    // Header and footer rows surround the items
    override fun getItemCount(): Int = items.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> SelectGenresHeaderHolder(parent)
            TYPE_ITEM -> GenreHolder(parent, listener)
            TYPE_FOOTER -> SelectGenresFooterHolder(parent)
            else -> throw IllegalArgumentException("Unknown viewType ($viewType)")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GenreHolder) {
            // Position 1 is items[0] because position 0 is the header. The footer holder is left
            // unbound.
            holder.bindData(items[position - 1], itemsSelected.contains(items[position - 1].id))
        } else if (holder is SelectGenresHeaderHolder) {
            // The header is bound with false, whereas the artist list passes true.
            holder.bindData(false)
        }
    }

    override fun getItemViewType(position: Int): Int =
        when (position) {
            0 -> TYPE_HEADER
            // With an empty list itemCount is 2, so position 1 resolves to the footer before
            // TYPE_ITEM is considered.
            itemCount - 1 -> TYPE_FOOTER
            else -> TYPE_ITEM
        }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }
}
