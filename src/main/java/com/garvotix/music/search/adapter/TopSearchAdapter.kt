/*
 * Shows a list of show cases, each drawn by one of three row holders picked from the show case's
 * id. `setItems` diffs the new list against the held one and dispatches the changes.
 * `getItemViewType` maps the id to a `ViewType` ordinal. `onCreateViewHolder` builds the holder
 * for that ordinal, and `onBindViewHolder` casts the holder back and hands it the show case. The
 * companion supplies the divider decoration for the list.
 */
package com.garvotix.music.search.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.ShowCaseDiffUtil
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.holder.PeopleListHolder
import com.garvotix.music.core.holder.TracksCarouselHolder
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsAlbumsSmallHolder
import pro.userx.R

class TopSearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    enum class ViewType {
        ALBUMS,
        ARTISTS,
        TRACKS,
    }

    /**
     * Backing list read by every adapter callback; only `setItems` replaces its contents.
     */
    private val showCases = ArrayList<ShowCase>()

    fun setItems(newShowCases: List<ShowCase>) {
        // The diff is computed before the list is cleared, since the callback receives the held
        // list. Updates are dispatched only after the new items are stored, so rebinds read new
        // data.
        val diffUtilCallback = ShowCaseDiffUtil(showCases, newShowCases)
        val result = DiffUtil.calculateDiff(diffUtilCallback)
        showCases.clear()
        showCases.addAll(newShowCases)
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int =
        showCases.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows without an `R.id.title` view skip this step; any title found is reset to 19 on
        // every bind.
        holder.itemView.findViewById<TextView>(R.id.title)?.apply {
            textSize = TITLE_TEXT_SIZE
        }

        val sc = showCases[position]
        // No else branch is needed, because `getItemViewType` returns only these three ordinals or
        // throws.
        when (getItemViewType(position)) {
            ViewType.ALBUMS.ordinal -> {
                // The album holder takes a `ShowCaseData` wrapper rather than the raw show case,
                // with the second argument fixed at 0.
                val c = ShowCaseData(sc, 0)
                (holder as RecommendationsAlbumsSmallHolder).setItems(c)
            }

            ViewType.ARTISTS.ordinal -> (holder as PeopleListHolder).setItems(sc)
            ViewType.TRACKS.ordinal -> (holder as TracksCarouselHolder).setItems(sc)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the three ordinals throws `NotImplementedError`.
        return when (viewType) {
            ViewType.ALBUMS.ordinal -> RecommendationsAlbumsSmallHolder(parent)
            ViewType.ARTISTS.ordinal -> PeopleListHolder(parent)
            ViewType.TRACKS.ordinal -> TracksCarouselHolder(parent)

            else -> throw NotImplementedError()
        }
    }

    // The view type is chosen by the show case id
    override fun getItemViewType(position: Int): Int {
        // For example, an id equal to `ARTISTS_ID` gives ordinal 1, which creates a
        // `PeopleListHolder`. Any other id throws as soon as that row is laid out.
        return when (showCases[position].id) {
            FlavorConstants.ALBUMS_ID -> ViewType.ALBUMS.ordinal
            FlavorConstants.ARTISTS_ID -> ViewType.ARTISTS.ordinal
            FlavorConstants.TRACKS_ID -> ViewType.TRACKS.ordinal

            else -> throw NotImplementedError()
        }
    }

    companion object {
        private const val TITLE_TEXT_SIZE = 19f
        /**
         * Returns a vertical divider that uses `fat_divider` when the drawable resolves; otherwise
         * it keeps the `DividerItemDecoration` default.
         */
        fun getItemDivider(context: Context): RecyclerView.ItemDecoration {
            return DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                ContextCompat.getDrawable(context, com.garvotix.music.R.drawable.fat_divider)?.let {
                    setDrawable(it)
                }
            }
        }
    }
}
