/*
 * Backs a full track list for one person. The owner assigns tracks, and optionally peopleId,
 * before calling play. play then starts generic playback of that list from the clicked track.
 */
package com.garvotix.music.people.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer

class VmFragmentPeopleTracks(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app) {

    var peopleId: Int? = null
    /**
     * lateinit, so play throws if it is called before the list is assigned.
     */
    lateinit var tracks: List<Track>


    fun play(track: Track) {
        // Last matching track wins; falls back to 0 when not found
        var index = 0
        tracks.forEachIndexed { i, t ->
            if (t.id == track.id) {
                index = i
            }
        }
        // Unlike the person page, only the list and index are passed, with no person attached.
        playerHelper.playGeneric(tracks, index)
    }

    override fun onCleared() {

    }
}
