/*
 * Loads one playlist and its tracks for a screen and publishes the outcome through LiveData
 * fields. The local database is tried first, and the network is used only when the cached data is
 * missing or unusable. loadData sets state to LOADING and ends in READY, ERROR or PLAYLIST_CLOSED;
 * both READY paths and the ERROR path then refresh the downloaded flag. A download receiver is
 * subscribed in init and unsubscribed in onCleared, and its updateState callback also triggers
 * that refresh. The play methods read the already-loaded playlist and tracks, so they rely on a
 * successful loadData first.
 */
package com.garvotix.music.playlist.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.DownloadIntentReceiveHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentPlaylist(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerController: PlayerController,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app) {
    /**
     * PLAYLIST_CLOSED is set only for the not-available result code; ERROR covers every other
     * failed path.
     */
    enum class State {
        LOADING,
        ERROR,
        READY,
        PLAYLIST_CLOSED
    }

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Coroutines launched here run on the main thread, so assigning LiveData values directly
     * inside them is allowed.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    val playlist = MutableLiveData<Playlist>()
    val tracks = MutableLiveData<List<Track>>()
    val state = MutableLiveData<State>()

    internal val _isDownloaded = MutableLiveData<Boolean>()
    fun isDownloaded(): LiveData<Boolean> = _isDownloaded

    /**
     * Built with 3, the same value passed to getDownload in updateDownloadStatus; contentId is 0
     * until a playlist is loaded.
     */
    private val downloadReceiver = object : DownloadIntentReceiveHelper(3) {
        override val contentId: Int
            get() = playlist.value?.id ?: 0

        // The state and progress arguments are ignored; the status is re-read from the database
        // instead.
        override fun updateState(state: DownloadState, progress: Int) {
            updateDownloadStatus()
        }
    }

    init {
        state.value = State.LOADING
        tracks.value = emptyList()
        downloadReceiver.subscribe(bm)
    }

    override fun onCleared() {
        super.onCleared()
        downloadReceiver.unsubscribe(bm)
    }

    fun loadData(playlistId: Int): Job = uiScope.launch {
        state.value = State.LOADING
        val dbPlaylist = withContext(bgDispatcher) { DB.instance().getPlaylistsById(playlistId) }
        val dbTracks = dbPlaylist?.let { withContext(bgDispatcher) { DB.instance().getTracksFromPlaylist(playlistId) } }

        // Cached data counts as usable if the playlist reports zero tracks or the cached list is
        // non-empty. For example, a cached playlist reporting 5 tracks with an empty cached list
        // falls through to the API.
        if (dbPlaylist != null && dbTracks != null && (dbPlaylist.tracks == 0 || !dbTracks.isEmpty())) {
            playlist.value = dbPlaylist
            tracks.value = dbTracks
            state.value = State.READY
            updateDownloadStatus()
            return@launch
        }

        val apiResult = withContext(bgDispatcher) { API.getPlaylistAndTracks(playlistId) }
        when (apiResult.resultCode) {
            ApiResultCode.SUCCESS -> {
                apiResult.value?.let {
                    val apiPlaylist = it.playlist
                    val apiTracks = it.tracks

                    // Only the owner's playlists are cached locally
                    if (apiTracks.isNotEmpty()) {
                        val user = Auth.getUser()
                        if (user != null && user.id == apiPlaylist.userId) {
                            DB.instance().addOrUpdatePlaylist(apiPlaylist)
                            DB.instance().setTracksToPlaylist(playlistId, apiTracks)
                        }
                    }

                    // The same usability rule as for the cache applies here, so a non-zero count
                    // with no tracks ends in ERROR.
                    if (apiPlaylist.tracks == 0 || apiTracks.isNotEmpty()) {
                        playlist.value = apiPlaylist
                        tracks.value = apiTracks

                        state.value = State.READY
                        updateDownloadStatus()
                        return@launch
                    }
                }
            }

            ApiResultCode.PLAYLIST_IS_NOT_AVAILABLE_TO_USER -> {
                state.value = State.PLAYLIST_CLOSED
                return@launch
            }
            else -> {}
        }

        // Reached when the API returns SUCCESS with a null value or unusable data, or returns any
        // code other than the two handled above.
        state.value = State.ERROR
        updateDownloadStatus()
    }

    fun showMenuClick() {
        navigation.showPlaylistMenu(playlist.value)
    }

    /**
     * Plays from the last index whose id matches the given track, or from 0 if none matches.
     * Throws if the playlist has not been loaded.
     */
    fun play(track: Track) {
        var position = 0
        tracks.value?.forEachIndexed { index, trackInPlaylist ->
            if (trackInPlaylist.id == track.id) position = index
        }
        playerHelper.playPlaylist(playlist.value!!, tracks.value!!, position)
    }

    fun playPlaylist() {
        // Does nothing when the track list is empty.
        tracks.value?.firstOrNull()?.let { track ->
            play(track)
        }
    }

    /**
     * The flag stays false when no playlist is loaded or no download record exists; only the
     * database lookup runs on bgDispatcher.
     */
    internal fun updateDownloadStatus(): Job = uiScope.launch {
        var loaded = false
        val playlist = this@VmFragmentPlaylist.playlist.value

        playlist?.let {
            withContext(bgDispatcher) {
                val download = DB.instance().getDownload(3, it.id)
                loaded = download?.isCompleted ?: false
            }
        }
        _isDownloaded.value = loaded
    }

}
