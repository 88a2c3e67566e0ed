/*
 * Rebuilds the suggestion lists of a FragmentSuggest whenever the observed pair of SearchSuggest
 * and string changes. Each change empties the track, album and artist LinearLayouts and shows the
 * nested scroll view. If needSuggest is off it stops there. Otherwise it logs the string and adds
 * one small holder view per track, person and album, using the fragment's holder factories. It
 * then refreshes the fragment's nothing-found and fade views.
 */
package com.garvotix.music.search.ui

import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.entity.SearchSuggest
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.data.legacy.Auth

class FragmentSuggestOnViewCreatedClosure10(private val fragment: FragmentSuggest): Observer<Pair<SearchSuggest?, String?>?> {

    override fun onChanged(pair: Pair<SearchSuggest?, String?>?) {
        // Clearing happens before the needSuggest check, so a change that arrives while
        // suggestions are not wanted still leaves all three lists empty.
        fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).removeAllViews()
        fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).removeAllViews()
        fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).removeAllViews()

        val rootScrollView = fragment.requireView().findViewById<NestedScrollView>(R.id.suggest_nested_scroll)
        rootScrollView.visibility = View.VISIBLE

        if(!fragment.needSuggest) return
        // A null pair or null string is logged as an empty string.
        Analytics.Search.suggestReceived(pair?.second ?: "")
        // A null pair, null SearchSuggest or null list adds nothing for that section, and the
        // section stays empty.
        pair?.first?.tracks?.forEach { track ->
            val holder = fragment.getSmallTrackHolder(fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks), object : BaseTrackHolder.Callback {
                override fun playTrack(track: Track) {
                    Analytics.Search.suggestSelected()
                    // When playing is not allowed, the Auth action runs instead, and neither
                    // navigation nor keyboard hiding happens.
                    if(!Auth.isAllowPlay()) {
                        Auth.performActionForAllowPreferences()
                    } else {
                        fragment.navigation.showAlbum(track.albumId, track.id)
                        fragment.hideKeyboard()
                    }
                }
            })
            holder.setTrack(track)
            fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).addView(holder.itemView)

        }
        pair?.first?.peoples?.forEach { people ->
            val holder = fragment.getSmallPeopleHolder(fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_artists))
            holder.people = people
            fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).addView(holder.itemView)
        }
        pair?.first?.albums?.forEach { album ->
            val holder = fragment.getSmallAlbumHolder(fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_albums))
            holder.album = album
            fragment.requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).addView(holder.itemView)
        }
        // Runs only after all three lists are rebuilt, including when every list ended up empty.
        fragment.updateNothingFoundView()
        fragment.updateFadeVisibility()

    }

}
