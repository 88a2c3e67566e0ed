/*
 * Backs an album screen. loadData reads the album and its tracks from the local database. If the
 * album is missing or its track list is empty, it falls back to the API and reports the result
 * through LiveData fields and a LOADING/ERROR/READY state. The like and download receivers are
 * registered with the LocalBroadcastManager in init and unregistered in onCleared, so they live as
 * long as the view model. playTrack and playAlbum both go through play, which passes the whole
 * track list and the chosen index to the player helper.
 */
package com.garvotix.music.album.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.DownloadIntentReceiveHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val BROADCAST_LIKE_ALBUM = "ACTION_LIKE_ALBUM"
private val BROADCAST_UNLIKE_ALBUM = "ACTION_UNLIKE_ALBUM"
private val BROADCAST_ALBUM_LIKE_CLICKED = "ACTION_ALBUM_LIKE_CLICKED"
private val EXTRA_ALBUM = "EXTRA_ALBUM"
private val EXTRA_ALBUM_BUNDLE = "EXTRA_ALBUM_BUNDLE"



class VmFragmentAlbum(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerController: PlayerController,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app) {

    enum class State {
        LOADING, ERROR, READY
    }

    internal val bgDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Id of the last track requested through playTrack; 0 means none has been requested yet.
     */
    private var trackToPlay: Int = 0


    val albumFull: MutableLiveData<AlbumFull> = MutableLiveData()
    val tracks = MutableLiveData<List<Track>>()
    val state = MutableLiveData<State>()
    val updateLike = MutableLiveData<Boolean>()

    val focusedTrackId = SingleLiveEvent<Int>()
    internal val _isDownloaded: MutableLiveData<Boolean> = MutableLiveData()
    val isDownloaded: LiveData<Boolean>
        get() = _isDownloaded

    private val likeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any like or unlike broadcast sets this to true without reading the intent, so the
            // album it concerns is not checked.
            updateLike.value = true
        }
    }
    /**
     * Download events are matched against contentId, which is the loaded album's id, or 0 before
     * any album loads. Each update triggers a fresh status check; the state and progress passed in
     * are ignored.
     */
    private val downloadReceiver = object : DownloadIntentReceiveHelper(2) {
        override val contentId: Int get() {
            return albumFull.value?.id ?: 0
        }

        override fun updateState(state: DownloadState, progress: Int) {
            updateDownloadStatus()
        }

    }

    init {
        // Setting LOADING and an empty list up front gives observers a defined value before any
        // load starts.
        state.value = VmFragmentAlbum.State.LOADING
        tracks.value = listOf()

        val likeActions = IntentFilter()
        likeActions.addAction(BROADCAST_LIKE_ALBUM)
        likeActions.addAction(BROADCAST_UNLIKE_ALBUM)
        bm.registerReceiver(likeReceiver, likeActions)
        downloadReceiver.subscribe(bm)
    }

    override fun onCleared() {
        super.onCleared()
        bm.unregisterReceiver(likeReceiver)
        downloadReceiver.unsubscribe(bm)
    }

    fun loadDataFromTrackId(trackId: Int): Job =
        uiScope.launch(block = VmFragmentAlbumLoadDataFromTrackIdClosure(this, trackId))

    fun loadData(albumId: Int) = uiScope.launch {
        state.value = State.LOADING
        val ab = withContext(bgDispatcher) { DB.instance().getAlbumFull(albumId) }
        // Tracks are queried only when the album row exists; otherwise tr stays null and the API
        // path is taken.
        val tr = ab?.let { withContext(bgDispatcher) { DB.instance().getTracksFromAlbum(albumId) } }

        if (ab != null && !tr.isNullOrEmpty()) {
            albumFull.value = ab
            tracks.value = tr
            state.value = State.READY
        } else {
            // Local copy missing or without tracks: fall back to the API
            val ab = withContext(bgDispatcher) { API.getAlbumFull(albumId).value }
            // A null album or a null track list gives ERROR, but an empty non-null list is
            // accepted as READY.
            if (ab?.tracks == null) {
                state.value = State.ERROR
            } else {
                albumFull.value = ab
                tracks.value = ab.tracks
                state.value = State.READY
            }

        }

        // This runs on every outcome, including ERROR. In that case albumFull keeps any earlier
        // album, or stays null.
        updateDownloadStatus()
    }

    fun isCurrentAlbumLiked(): Boolean {
        // Returns the database answer for the loaded album, or false when none is loaded; the
        // query runs on the calling thread.
        albumFull.value?.let { DB.instance().isAlbumLiked(it.id) }
            ?.let { return it }
        return false
    }

    fun likeClick() {
        val i = Intent(BROADCAST_ALBUM_LIKE_CLICKED)
        val bundle = Bundle()
        // The album travels inside a nested Bundle. If no album has loaded, the parcelable is
        // null.
        bundle.putParcelable(EXTRA_ALBUM, albumFull.value)
        i.putExtra(EXTRA_ALBUM_BUNDLE, bundle)
        bm.sendBroadcast(i)
    }

    fun play(track: Track) {
        // idx stays 0 when the track is not in the list; with duplicate ids, the last match wins.
        var idx = 0
        tracks.value?.forEachIndexed { index, t ->
            if (t.id == track.id) idx = index
        }
        if (Auth.isAllowPlay()) {
            playerHelper.playAlbum(albumFull.value!! as Album, tracks.value!!, idx)
        }

    }

    fun playTrack(trackId: Int) {
        // Non-positive ids and a repeat of the last requested id are ignored. trackToPlay is set
        // before the lookup, so an id missing from the list is not looked up again until a
        // different id is requested.
        if (trackToPlay == trackId || trackId <= 0) return
        if (tracks.value == null || tracks.value!!.isEmpty()) return
        trackToPlay = trackId
        tracks.value?.let {
            val track = it.firstOrNull() { it.id == trackToPlay }
            track?.let {
                play(it)
                focusedTrackId.value = it.id
            }
        }
    }

    fun playAlbum() {
        // Playback starts from the first track; nothing happens when the list is empty or unset.
        tracks.value?.firstOrNull()?.let {
            play(it)
        }

    }


    internal fun updateDownloadStatus(): Job =
        uiScope.launch(block = VmFragmentAlbumUpdateDownloadStatusClosure(this))
}
