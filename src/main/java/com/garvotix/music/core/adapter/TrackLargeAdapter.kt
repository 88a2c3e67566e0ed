/*
 * Shows tracks as large rows. While dataIsLoading is set, the last three positions become shimmer
 * placeholders, and at least three rows are kept so an empty or short list still shows the loading
 * state. getItemCount, getItemViewType and the dataIsLoading setter all follow that rule, and the
 * setter refreshes only the affected rows when it can. The first construction inflates the row
 * layout off-screen to measure the row and cover sizes, which are stored in the companion for all
 * instances and passed to track holders. setItems replaces the list, while addItems and
 * addUniqueItems append and report only the inserted range.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.holder.TrackLargeInListHolder
import com.garvotix.music.core.holder.TrackLargeShimmerHolder
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class TrackLargeAdapter(
    val callback: BaseTrackHolder.Callback
) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {
    /**
     * Replaced by setItems and appended to by the add methods. Only the reference has a private
     * setter; the list itself can still be changed by callers.
     */
    var items = arrayListOf<Track>()
        private set
    private var parentPlaylist: Playlist? = null

    var dataIsLoading = false
        set(value) {
            if (field == value) return
            field = value

            // With three or fewer tracks, the row count itself changes because getItemCount pads
            // to three while loading, so a full refresh is used. Otherwise only the last three
            // rows switch type.
            if (items.size <= SHIMMERED_ITEMS_COUNT) {
                notifyDataSetChanged()
            } else {
                val startIndex = items.size - SHIMMERED_ITEMS_COUNT
                notifyItemRangeChanged(startIndex, SHIMMERED_ITEMS_COUNT)
            }
        }
    private val context: Context by inject()

    override fun getItemCount(): Int {
        val count = items.count()
        return if (dataIsLoading)
            // Example: with one track and loading on, three rows are shown, all of them shimmer.
            Math.max(count, SHIMMERED_ITEMS_COUNT)
        else
            count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SHIMMER -> TrackLargeShimmerHolder(parent)
            TYPE_TRACK -> TrackLargeInListHolder(
                parent,
                callback, coverViewSize.first, coverViewSize.second
            )
            else -> TrackLargeInListHolder(parent, callback, coverViewSize.first, coverViewSize.second)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TrackLargeInListHolder -> {
                holder.setTrack(items[position])
                holder.setParentPlaylist(parentPlaylist)
            }
            is TrackLargeShimmerHolder -> holder.startAnimation()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 10 tracks, positions 7 to 9 become shimmer. With fewer than three tracks the
        // threshold is negative, so every row is shimmer and items is never indexed past its end.
        return if (dataIsLoading && position >= items.count() - SHIMMERED_ITEMS_COUNT) {
            TYPE_SHIMMER
        } else {
            TYPE_TRACK
        }
    }

    init {
        // Размеры элемента и обложки измеряются один раз и хранятся в companion
        var measured = coverViewSize.first != 0 || coverViewSize.second != 0
        var inflated = itemSize.first != 0 || itemSize.second != 0
        if (!measured || !inflated) {
            val vg = LinearLayout(context)
            val displayMetrics = context.resources.displayMetrics

            // Inflates with AppTheme_Light so the measurement uses that theme's attributes.
            val v = LayoutInflater.from(
                ContextThemeWrapper(context, R.style.AppTheme_Light)
            ).inflate(R.layout.item_track_large, vg, false)
            // AT_MOST with the screen size lets each child take its wrapped size, up to the
            // display bounds.
            v.measure(
                View.MeasureSpec.makeMeasureSpec(
                    displayMetrics.widthPixels,
                    View.MeasureSpec.AT_MOST
                ),
                View.MeasureSpec.makeMeasureSpec(
                    displayMetrics.heightPixels,
                    View.MeasureSpec.AT_MOST
                )
            )
            itemSize = with(v.findViewById<View>(R.id.item_size)) {
                Pair(measuredWidth, measuredHeight)
            }

            coverViewSize = with(v.findViewById<View>(tj.megamusic.R.id.cover)) {
                Pair(measuredWidth, measuredHeight)
            }
        }
    }

    fun setParentPlaylist(playlist: Playlist?) {
        parentPlaylist = playlist
        notifyDataSetChanged()
    }

    fun setItems(newItems: Collection<Track>?) {
        if (newItems == null) {
            items.clear()
        } else {
            // Copies the collection, so later changes to the caller's collection do not reach the
            // adapter.
            items = ArrayList(newItems)
        }
        notifyDataSetChanged()
    }

    fun addItems(newItems: Collection<Track>?) {
        if (newItems == null)
            return
        val lastIndex = items.count()
        val count = newItems.size
        items.addAll(newItems)
        // Inserted rows start at the old end; for example, 5 existing tracks plus 2 new ones
        // notify positions 5 and 6.
        notifyItemRangeInserted(lastIndex, count)
    }

    fun addUniqueItems(newItems: Collection<Track>?) {
        if (newItems == null) return

        // Drops every new track that equals one already present, but keeps duplicates within
        // newItems itself. Example: items [A, B] and new [B, C] append only C, at index 2.
        val toAdd = newItems - items

        val startIndex = items.count()
        val itemsCount = toAdd.size
        items.addAll(toAdd)

        notifyItemRangeInserted(startIndex, itemsCount)
    }

    fun itemSize(): Pair<Int, Int> = itemSize

    companion object {
        private const val SHIMMERED_ITEMS_COUNT = 3

        const val TYPE_SHIMMER = 0
        const val TYPE_TRACK = 1

        /**
         * Static, so the measurement is shared by all adapter instances for the life of the
         * process.
         */
        private var itemSize: Pair<Int, Int> = Pair(0, 0)
        private var coverViewSize: Pair<Int, Int> = Pair(0, 0)
    }
}
