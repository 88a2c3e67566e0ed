/*
 * Fills the suggestion screen when the observed search results change: it clears and hides the
 * previous views, then builds the tracks, people, albums and selections sections in that order,
 * using holders from FragmentSuggest. Each section follows one pattern: its more button shows for
 * three or more items, each item's holder view is added to the section layout, and the section
 * container shows only if the list had at least one item. The track flag lives in an
 * AtomicReference so the per-track callback can share it. Finally, the top result container may be
 * hidden, and the empty-state and fade views are refreshed.
 */
package com.garvotix.music.search.ui

import android.view.View

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.SearchResults

import java.util.concurrent.atomic.AtomicReference

internal class FragmentSuggestOnViewCreatedClosure9(private val suggest: FragmentSuggest) :
    FragmentSuggestSearchObserver(suggest) {
    /**
     * A null results value leaves every list null, so all four containers and more buttons become
     * GONE and the top result container is left unchanged.
     */
    override fun onChanged(results: SearchResults?) {
        suggest.clearViews()
        suggest.hideViews()
        // The non-null assertion on view throws if the fragment's view is gone, so this method
        // must only run while that view exists.
        val nestedScroll = suggest.view!!.findViewById<NestedScrollView>(R.id.suggest_nested_scroll)
        nestedScroll.visibility = View.GONE

        // Shared with the track callbacks, which read whether any track was added
        val tracksFound = AtomicReference<Boolean?>(false)

        val tracks = results?.tracks
        val searchTracksMoreButton = suggest.searchTracksMoreButton
        // With 2 tracks the more button is GONE, and with 3 or more it is VISIBLE, whether or not
        // any holders get added.
        searchTracksMoreButton?.visibility = if ((tracks?.size ?: 0) >= 3) View.VISIBLE else View.GONE
        tracks?.forEach { track ->
            suggest.searchTracksLayout?.let { layout ->
                val holder = suggest.getLargeTrackHolder(
                    layout,
                    FragmentSuggestOnViewCreatedSpecialInlinedLetLambda9x2(track, this, tracksFound)
                )
                holder.setTrack(track)
                layout.addView(holder.itemView)
            }
            // The flag is set for each item even when searchTracksLayout is null, so the container
            // can show with no rows added; the other three sections do the same.
            tracksFound.set(true)
        }
        suggest.searchTracksContainer?.visibility = if (tracksFound.get() == true) View.VISIBLE else View.GONE

        var peopleFound = false
        val peoples = results?.peoples
        val searchPeopleMoreButton = suggest.searchPeopleMoreButton
        searchPeopleMoreButton?.visibility = if ((peoples?.size ?: 0) >= 3) View.VISIBLE else View.GONE
        peoples?.forEach { people ->
            suggest.searchPeopleLayout?.let { layout ->
                val holder = suggest.getLargePeopleHolder(layout)
                holder.people = people
                layout.addView(holder.itemView)
            }
            peopleFound = true
        }
        suggest.searchPeopleContainer?.visibility = if (peopleFound) View.VISIBLE else View.GONE

        var albumsFound = false
        val albums = results?.albums
        val searchAlbumsMoreButton = suggest.searchAlbumsMoreButton
        searchAlbumsMoreButton?.visibility = if ((albums?.size ?: 0) >= 3) View.VISIBLE else View.GONE
        albums?.forEach { album ->
            suggest.searchAlbumsLayout?.let { layout ->
                val holder = suggest.getLargeAlbumHolder(layout)
                holder.album = album
                layout.addView(holder.itemView)
            }
            albumsFound = true
        }
        suggest.searchAlbumsContainer?.visibility = if (albumsFound) View.VISIBLE else View.GONE

        var selectionsFound = false
        val selections = results?.selections
        val searchSelectionsMoreButton = suggest.searchSelectionsMoreButton
        searchSelectionsMoreButton?.visibility = if ((selections?.size ?: 0) >= 3) View.VISIBLE else View.GONE
        selections?.forEach { selection ->
            suggest.searchSelectionsLayout?.let { layout ->
                val holder = suggest.getLargeSelectionHolder(layout)
                holder.selection = selection
                layout.addView(holder.itemView)
            }
            selectionsFound = true
        }
        suggest.searchSelectionsContainer?.visibility = if (selectionsFound) View.VISIBLE else View.GONE

        // If every section is empty, the top result container's visibility is not changed here.
        if (tracksFound.get() == true || peopleFound || albumsFound || selectionsFound) {
            val topResultContainer =
                suggest.view!!.findViewById<View>(R.id.search_top_result_container)
            topResultContainer.visibility = View.GONE
        }

        // These two calls run only after all four containers have their final visibility.
        suggest.updateNothingFoundView()
        suggest.updateFadeVisibility()
    }
}
