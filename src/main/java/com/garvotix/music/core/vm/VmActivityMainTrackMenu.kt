/*
 * Backs a track context menu: the receiver registered in init takes local "ACTION_SHOW_TRACK_MENU"
 * broadcasts, stores the track, its parent type and its parent playlist from the bundle, emits the
 * type through showTrackMenu and starts a check of whether the track can be downloaded on its own.
 * The click handlers then act on the stored track; most reset showTrackMenu to UNKNOWN first,
 * which closes the menu, and return early while track is still unset. onCleared unregisters the
 * receiver.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainTrackMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    val downloader: Downloader,
    val localStorageUtils: LocalStorageUtils
) : AndroidViewModel(app) {

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal val bgDispatcher = Dispatchers.IO
    /**
     * Click handlers launch their coroutines in this scope, so they start on the main thread.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var showTrackMenuReceiver: BroadcastReceiver

    /**
     * Carries the parent type of the shown track; UNKNOWN is the value handlers set to close the
     * menu, and isUserOwnerOfParentPlaylist reads the current value.
     */
    val showTrackMenu = SingleLiveEvent<TrackHolderParentType>()

    /**
     * Gives null instead of throwing when no broadcast has set the lateinit track yet.
     */
    val initializedTrack: Track? get() = if (!::track.isInitialized) null else track
    lateinit var track: Track
    /**
     * Replaced on every broadcast, and set to null when the bundle has no playlist entry.
     */
    var parentPlaylist: Playlist? = null

    val deleteTrackFromPlaylistResultCode = SingleLiveEvent<ApiResultCode>()

    /**
     * Written internally and exposed read-only below.
     */
    internal val _canBeDownloadedSeparately = MutableLiveData<Boolean>()
    val canBeDownloadedSeparately: LiveData<Boolean> get() = _canBeDownloadedSeparately

    init {
        showTrackMenuReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "ACTION_SHOW_TRACK_MENU" -> {
                        // A broadcast without the bundle is ignored, so the previous track and
                        // menu state stay.
                        val bundle = intent.getBundleExtra("EXTRA_TRACK_BUNDLE")
                            ?: return
                        // These two casts are to non-null types, so a missing or differently typed
                        // entry throws here; the playlist cast is nullable, so absence only clears
                        // parentPlaylist.
                        val type = bundle["EXTRA_TRACK_PARENT_TYPE"] as TrackHolderParentType
                        // track is stored before showTrackMenu is set, because setValue notifies
                        // observers at once and they may read track.
                        track = bundle["EXTRA_TRACK"] as Track
                        parentPlaylist = bundle["EXTRA_TRACK_PARENT_PLAYLIST"] as Playlist?

                        showTrackMenu.value = type

                        //check if current track can be downloaded separately
                        refreshCanBeDownloadedSeparately(track.id)
                    }
                }
            }
        }
        val trackMenuIntentFilter = IntentFilter()
        trackMenuIntentFilter.addAction("ACTION_SHOW_TRACK_MENU")
        // Registration here is paired with the unregister in onCleared.
        bm.registerReceiver(showTrackMenuReceiver, trackMenuIntentFilter)
    }

    override fun onCleared() {
        // Without this the broadcast manager keeps holding the receiver and, through it, this
        // cleared view model.
        bm.unregisterReceiver(showTrackMenuReceiver)
    }

    fun likeClick() = uiScope.launch(block = VmActivityMainTrackMenuLikeClickClosure(this))

    /**
     * Wraps a one-time snapshot in a new LiveData on each call; it does not update when the like
     * state changes later.
     */
    fun getLiked(): LiveData<Boolean> = MutableLiveData(isTrackLiked())

    /**
     * Queries the database on the caller's thread and gives false while no track is set.
     */
    fun isTrackLiked(): Boolean {
        if (!::track.isInitialized) return false
        val db = DB.instance()
        return db.isTrackLiked(track.id)
    }

    /**
     * Runs on the IO dispatcher: a download record for the track id counts as loaded, otherwise it
     * falls back to track.findLocalFile() finding a file.
     */
    suspend fun isTrackLoaded(): Boolean = withContext(Dispatchers.IO) {
        if (!::track.isInitialized) return@withContext false
        val db = DB.instance()
        return@withContext if (db.hasDownload(1, track.id)) {
            true
        } else {
            track.findLocalFile() != null
        }
    }

    fun cancelMenuClick() = showTrackMenu.setValue(TrackHolderParentType.UNKNOWN)

    fun shareClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        // The menu is closed before this check, so it closes even when there is no track to share.
        if (!::track.isInitialized) return
        sharer.share(track)
    }

    fun gotoalbumClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return

        val album = track.album
        // A track without an album object gets it looked up over the API instead.
        if (album == null) {
            gotoAlbumDelayed()
        } else {
            navigation.showAlbum(album)
        }
    }

    /**
     * The album is fetched by track.id_int off the main thread; a null value means no navigation
     * happens.
     */
    private fun gotoAlbumDelayed() = uiScope.launch {
        if (!::track.isInitialized) return@launch

        withContext(bgDispatcher) {
            (API.getAlbumFromTrack(track.id_int).value)?.let { album1 ->
                navigation.showAlbum(album1)
            }
        }
    }

    fun gotoartistClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return
        val dbpeople = track.peoples
        // With an empty peoples list the menu just closes without navigating.
        if (dbpeople.isNotEmpty()) {
            navigation.showArtistFromPlayer(track.peoples)
        }
    }

    fun addtoplaylistClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return
        navigation.showAddToPlaylistMenu(track)
    }

    fun isUserOwnerOfParentPlaylist(): Boolean {
        // True only when a parent playlist is set, the menu is open for a PLAYLIST, a user is
        // logged in and the playlist's userId matches that user's id; after any click has reset
        // showTrackMenu to UNKNOWN this gives false.
        if (parentPlaylist != null && showTrackMenu.value == TrackHolderParentType.PLAYLIST) {
            if (Auth.getUser() != null && parentPlaylist?.userId == Auth.getUser()?.id) {
                return true
            }
        }
        return false
    }

    fun removeFromPlaylistClick(playlist: Playlist) =
        uiScope.launch(block = VmActivityMainTrackMenuRemoveFromPlaylistClickClosure(this, playlist))

    fun downloadClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return
        downloader.removeOrDownload(track)
    }

    /**
     * Launched each time a broadcast delivers a new track id.
     */
    private fun refreshCanBeDownloadedSeparately(trackId: Int) =
        uiScope.launch(block = VmActivityMainTrackMenuRefreshCanBeDownloadedSeparatelyClosure(this, trackId))
}
