/*
 * Listens for local broadcasts asking for the add-to-playlist menu, keeps the broadcast track, and
 * signals the UI through one-shot live events. The receiver is registered in init and unregistered
 * in onCleared, so it is tied to this view model's lifetime. Playlists are read from the local
 * database for the signed-in user. Adding to an existing playlist runs through a separate closure.
 * Creating a playlist and then adding the track runs inline on the IO dispatcher and reports an
 * ApiResultCode through addTrackToPlaylistResult. Both paths read track, which only the receiver
 * sets.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainAddToPlaylistMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation
) : AndroidViewModel(app) {
    /**
     * Set to true when a broadcast brings a track, and to false by cancelMenuClick.
     */
    val showAddToPlaylistMenu = SingleLiveEvent<Boolean>()

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Coroutines start on the main thread, so LiveData values can be assigned directly through
     * value.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Only the receiver assigns this. Reading it before any broadcast throws, which is why
     * addToNewPlaylist and getCurrentTrack check isInitialized first.
     */
    internal lateinit var track: Track
    /**
     * Filled only after createPlaylist succeeds, with the new id, the name, the current user's id
     * and a public flag set locally.
     */
    var parentPlaylist: Playlist? = null
    val addTrackToPlaylistResult = SingleLiveEvent<ApiResultCode>()

    private var showAddToPlaylistMenuReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // When collection is not allowed, the intent's track is ignored, so the menu stays
            // hidden and any earlier track is kept.
            if (!Auth.isAllowCollection()) {
                Auth.performActionForAllowCollection()
                return
            }
            // A broadcast without EXTRA_TRACK changes nothing.
            intent.getParcelableExtra<Track>("EXTRA_TRACK")?.also {
                track = it
                showAddToPlaylistMenu.value = true
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction("ACTION_SHOW_ADDTOPLAYLIST_MENU")
        }
        // Paired with the unregister call in onCleared; without it the broadcast manager would
        // keep this receiver and view model alive.
        bm.registerReceiver(showAddToPlaylistMenuReceiver, filter)
    }

    override fun onCleared() {
        bm.unregisterReceiver(showAddToPlaylistMenuReceiver)
    }

    fun cancelMenuClick() {
        showAddToPlaylistMenu.value = false
    }

    fun getPlaylists(): List<Playlist> {
        // With no signed-in user, or a null result from the database, the list is empty.
        Auth.getUser()?.id?.also {
            val playlists = DB.instance().getUserPlaylists(it)
            return playlists ?: listOf()
        }
        return listOf()
    }

    fun getPlaylistInfoList(): List<PlaylistInfo> {
        val result = mutableListOf<PlaylistInfo>()
        // Runs one database query per playlist and copies each track list into its own ArrayList.
        for (playlist in getPlaylists()) {
            result.add(PlaylistInfo(playlist, ArrayList(DB.instance().getTracksFromPlaylist(playlist.id))))
        }
        return result
    }

    fun addTrackToPlaylist(playlist: Playlist): Job {
        // The launched block is a closure object holding this view model and the chosen playlist.
        return uiScope.launch(block = VmActivityMainAddToPlaylistMenuAddTrackToPlaylistClosure(this, playlist))
    }

    fun addToNewPlaylist(name: String): Job {
        return uiScope.launch {
            // Reports UNDEFINED instead of letting the lateinit read throw.
            if (!this@VmActivityMainAddToPlaylistMenu::track.isInitialized) {
                addTrackToPlaylistResult.value = ApiResultCode.UNDEFINED
                return@launch
            }

            // Written inside the IO block and read after withContext returns; withContext suspends
            // until the block is done, so the read sees the final value.
            var apiResultCode: ApiResultCode = ApiResultCode.UNDEFINED
            withContext(bgDispatcher) {
                val resultInfo = API.createPlaylist(name, false)
                apiResultCode = resultInfo.resultCode
                val newPlaylistId = resultInfo.value as Int
                if (apiResultCode == ApiResultCode.SUCCESS) {
                    Analytics.incrementPlaylistCount()
                    parentPlaylist = Playlist(newPlaylistId, name)
                    Auth.getUser()?.also {
                        parentPlaylist?.userId = it.id
                    }
                    parentPlaylist?.isPublic = true
                    val resultInfo2 = API.addTracksToPlaylist(newPlaylistId, track.id)
                    if(resultInfo2.resultCode == ApiResultCode.SUCCESS) {
                        val failIds = (resultInfo2.value as ArrayList<Int>)
                        // For example, a successful call returning failed ids [42] yields
                        // UNKNOWN_ERROR, while an empty list keeps SUCCESS.
                        apiResultCode = if (failIds.isNotEmpty()) {
                            ApiResultCode.UNKNOWN_ERROR
                        } else {
                            resultInfo2.resultCode
                        }
                    } else {
                        apiResultCode = resultInfo2.resultCode
                    }
                }
            }
            if (apiResultCode == ApiResultCode.SUCCESS) {
                Analytics.Functional.playlistCreated(name)
                Analytics.Functional.trackAddedToPlaylist()
            }
            // Both syncs start whatever the outcome, including failures.
            LikesAndPlaylistsSyncService.startSync(app)
            SyncService.startSync(app)
            // Posted last, on the main thread, after the syncs have been started.
            addTrackToPlaylistResult.value = apiResultCode
        }
    }

    fun getCurrentTrack(): Track? {
        // Gives null rather than throwing when no broadcast has set track yet.
        return if (::track.isInitialized) track else null
    }
}
