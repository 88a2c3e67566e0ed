/*
 * Backs a music player screen by exposing the player's order state (current item, list, shuffle,
 * repeat) and progress as LiveData, and by turning UI clicks into calls on the player controller,
 * the track DB, the downloader, navigation and sharing. Two player state streams are merged into
 * one playingState, which the play/pause toggle and the jump-to-first-track check then read. Local
 * broadcast receivers are registered in init and must be removed in onCleared. The musicWasPlaying
 * flag is shared between the play/pause handler, which writes it, and the connectivity receiver,
 * which reads it to decide whether to resume.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.analytics.DelayMonitoringHelper
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.IShare
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerProgress
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerShuffle
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainPlayer(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    val networkUtils: NetworkUtils,
    val playerController: PlayerController,
    val downloader: Downloader,
    val localStorageUtils: LocalStorageUtils
) : AndroidViewModel(app) {

    internal val deleteTrackFromPlaylistResultCode = MutableLiveData<ApiResultCode>()

    val currentPlayable = playerController.orderController.currentPlayable()

    val currentPlaylist = playerController.orderController.currentList()

    val currentPlaylistInfo = playerController.orderController.currentListInfo()

    val currentShuffleMode = playerController.orderController.currentShuffleMode()
    val currentRepeatMode = playerController.orderController.currentRepeatMode()
    /**
     * Mirrors playerController.progress but copies only non-null values, so the last known
     * progress is kept when the source emits null.
     */
    val currentProgress = MediatorLiveData<PlayerProgress>()

    /**
     * Derived from both playerController.playerState and exoPlayerState through
     * updatePlayingState; it is never set directly elsewhere.
     */
    val playingState = MediatorLiveData<PlayerState>()

    internal val _canBeDownloadedSeparately = MutableLiveData<Boolean>()
    val canBeDownloadedSeparately: LiveData<Boolean> = _canBeDownloadedSeparately

    val updateLyrics = MutableLiveData<String>()
    val updateLike: MutableLiveData<Boolean> = SingleLiveEvent<Boolean>()

    /**
     * Any like or unlike broadcast fires updateLike with true; the value carries no state, it only
     * signals observers to re-read the like status.
     */
    private var likeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateLike.value = true
        }
    }

    /**
     * Written by playOrPauseClick (true on play, false on pause) and read by connectivityReceiver
     * to decide whether to resume.
     */
    internal var musicWasPlaying = false

    /**
     * Only ACTION_CONNECTED acts, and only when musicWasPlaying is true; ACTION_DISCONNECTED
     * matches the filter but falls through with no effect.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (musicWasPlaying)
                when {
                    intent.action == "ACTION_CONNECTED" -> {
                        playerController.play()
                    }
                }
        }
    }

    val showPlayerMenu = SingleLiveEvent<Boolean>()
    val showAlertDialog = SingleLiveEvent<Track>()

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Coroutines launched here start on the main thread, so the closure blocks can set LiveData
     * values directly.
     */
    private val uiScope = CoroutineScope(uiDispatcher)

    init {
        currentProgress.addSource(playerController.progress) {
            it?.let { currentProgress.value = it }
        }

        // Local copies of the latest value from each source, so each callback can combine its new
        // value with the other source's last one.
        var _exoplayerState = 1
        var _playerState = PlayerState.IDLE

        playingState.addSource(playerController.playerState) {
            _playerState = it
            updatePlayingState(_playerState, _exoplayerState)
        }
        playingState.addSource(playerController.exoPlayerState) {
            _exoplayerState = it
            updatePlayingState(_playerState, _exoplayerState)
        }

        val filter = IntentFilter()
        filter.addAction("ACTION_LIKE_TRACK")
        filter.addAction("ACTION_UNLIKE_TRACK")
        // Both registrations here are paired with the unregister calls in onCleared; registering
        // without them would leave the receivers attached after the ViewModel is gone.
        bm.registerReceiver(likeReceiver, filter)

        val connectivityFilter = IntentFilter()
        connectivityFilter.addAction("ACTION_CONNECTED")
        connectivityFilter.addAction("ACTION_DISCONNECTED")
        bm.registerReceiver(connectivityReceiver, connectivityFilter)
    }

    override fun onCleared() {
        bm.unregisterReceiver(likeReceiver)
        bm.unregisterReceiver(connectivityReceiver)
    }

    /**
     * Branches on the merged playingState: PAUSED and IDLE start playback, PLAYING and LOADING
     * pause it, and other states or a null value do nothing. Analytics are sent only for the mini
     * player.
     */
    fun playOrPauseClick(isSmallPlayer: Boolean) {
        playingState.value?.also {
            when (it) {
                PlayerState.PAUSED -> {
                    if (isSmallPlayer) Analytics.Player.playerMiniPlay()

                    playerController.play()
                    // Runs after play() so that a play press at the very end of the last track can
                    // restart from the first track when repeat is off.
                    checkIfNeedToGoToFirstTrack()
                    musicWasPlaying = true
                }
                PlayerState.IDLE -> {
                    if (isSmallPlayer) Analytics.Player.playerMiniPlay()

                    playerController.play()
                    checkIfNeedToGoToFirstTrack()
                    musicWasPlaying = true
                }
                PlayerState.PLAYING -> {
                    if (isSmallPlayer) Analytics.Player.playerMiniPause()

                    playerController.pause()
                    musicWasPlaying = false
                }
                PlayerState.LOADING -> {
                    if (isSmallPlayer) Analytics.Player.playerMiniPause()

                    playerController.pause()
                    musicWasPlaying = false
                }
                else -> {}
            }
        }
    }

    fun backClick() {
        playerController.back()
    }

    fun forwardClick() {
        playerController.forward()
        // Same end-of-list check as on play, applied after moving forward.
        checkIfNeedToGoToFirstTrack()
    }

    fun positionClick(pos: Int, state: Int) {
        playerController.toPosition(pos, state)
    }

    fun seek(pos: Int) {
        playerController.seek(pos)
    }

    /**
     * Looks for lyrics in three places in order: the in-memory track, then the DB row for the same
     * id, then a background load. The value is cast to Track without a type check.
     */
    fun showLyricsClick() {
        val playable = currentPlayable.value
        val track = (playable as Track)
        if (track.lyrics != null)
            updateLyrics.value = track.lyrics
        else {
            val dbTrack = DB.instance().getTrackById(track.id)
            if (dbTrack.lyrics != null)
                updateLyrics.value = dbTrack.lyrics
            else
                loadLyrics(track.id)
        }
    }

    private fun loadLyrics(id: Int) = uiScope.launch(block = VmActivityMainPlayerLoadLyricsClosure(this, id))

    /**
     * Runs on a new IO scope, so LiveData is updated with postValue. If collection is not allowed,
     * it triggers the auth action and stops. Otherwise it toggles the like, and the alert is
     * posted only for a new like while the alert flag is still unset.
     */
    fun likeClick() = CoroutineScope(Dispatchers.IO)
        .launch {
            if (!Auth.isAllowCollection()) {
                Auth.performActionForAllowCollection()
                return@launch
            }

            val current = currentPlayable.value
            if (current !is Track) return@launch

            if (!DB.instance().isTrackLiked(current.id)) {
                DB.instance().likeTrack(current)
                if (!prefs.alertAfterLikeClickWasShown)
                    showAlertDialog.postValue(current)
            } else
                DB.instance().unlikeTrack(current.id)
        }

    /**
     * Same toggle as likeClick(), plus an extra step. After a new like, once the alert has already
     * been shown and needDownloadLikedTracks is set, the track is downloaded if it is not already
     * stored. An unlike returns at once and never reaches the download step.
     */
    fun likeClick(track: Track) = CoroutineScope(Dispatchers.IO)
        .launch {
            if (!Auth.isAllowCollection()) {
                Auth.performActionForAllowCollection()
                return@launch
            }

            if (!DB.instance().isTrackLiked(track.id))
                DB.instance().likeTrack(track)
            else {
                DB.instance().unlikeTrack(track.id)
                return@launch
            }

            if (!prefs.alertAfterLikeClickWasShown) {
                showAlertDialog.postValue(track)
                return@launch
            }

            if (!prefs.needDownloadLikedTracks) return@launch

            if (!isTrackLoaded(track))
                downloadClick(track)
        }

    /**
     * Counts the current track as loaded if the DB has a download record for its id or if
     * findLocalFile finds a file. Returns false when nothing is current or the current item is not
     * a Track.
     */
    suspend fun isTrackLoaded(): Boolean = withContext(Dispatchers.IO) {
        val playable = currentPlayable.value
        if (playable !is Track) return@withContext false

        if (DB.instance().hasDownload(1, playable.id))
            true
        else
            playable.findLocalFile() != null
    }

    suspend fun isTrackLoaded(track: Track): Boolean =
        withContext(Dispatchers.IO, VmActivityMainPlayerIsTrackLoadedClosure4(track))

    fun removeOrDownloadClick() {
        val playable = currentPlayable.value
        if (playable !is Track) return
        downloader.removeOrDownload(playable)
    }

    fun downloadClick(track: Track) {
        downloader.download(track)
    }

    /**
     * Keeps only Track items and reverses their order before handing the list to the downloader.
     * For example, [A, station, B] becomes [B, A].
     */
    fun downloadAllClick() {
        val playables = playerController.orderController.currentList().value ?: return
        val tracks = playables
            .filterIsInstance<Track>()
            .reversed()
        downloader.download(tracks)
    }

    /**
     * Cycles the repeat mode ONE → ALL → NONE → ONE. The value is force-unwrapped, so it must
     * already be set.
     */
    fun repeatClick() {
        when (currentRepeatMode.value!!) {
            PlayerRepeat.ONE -> playerController.orderController.setRepeat(PlayerRepeat.ALL)
            PlayerRepeat.ALL -> playerController.orderController.setRepeat(PlayerRepeat.NONE)
            PlayerRepeat.NONE -> playerController.orderController.setRepeat(PlayerRepeat.ONE)
            else -> {}
        }
    }

    fun currentShuffleModeValue() = currentShuffleMode.value!!

    /**
     * Toggles between ON and OFF. The true argument is passed through to setShuffle as given.
     */
    fun shuffleClick() {
        when (currentShuffleMode.value!!) {
            PlayerShuffle.ON -> playerController.orderController.setShuffle(PlayerShuffle.OFF, true)
            PlayerShuffle.OFF -> playerController.orderController.setShuffle(PlayerShuffle.ON, true)
            PlayerShuffle.MANUAL -> TODO()
        }
    }

    fun isCurrentTrackLiked(): Boolean {
        val playable = currentPlayable.value
        return (playable is Track)
                && (DB.instance().isTrackLiked(playable.id))
    }

    fun currentRepeatModeValue() = currentRepeatMode.value!!

    /**
     * Finds the track by equality in the current list. Delay monitoring is prepared only when it
     * is found, then the player moves to that index and plays.
     */
    fun trackClick(track: Track) {
        val playlist = currentPlaylist.value ?: return
        val songIndex = playlist.indexOf(track)
        if (songIndex != -1)
            DelayMonitoringHelper.prepareToMonitor(playlist[songIndex].id)
        playerController.toPosition(songIndex)
        playerController.play()
    }

    /**
     * Unlike trackClick, this only moves to the station's index and does not call play().
     */
    fun stationClick(station: Station) {
        val playlist = currentPlaylist.value ?: return
        val songIndex = playlist.indexOf(station)
        playerController.toPosition(songIndex)
    }

    /**
     * The refresh is launched as a coroutine, so canBeDownloadedSeparately can update after the
     * menu is already shown.
     */
    fun showMenuClick() {
        refreshCanBeDownloadedSeparately(currentPlayable.value)
        showPlayerMenu.value = true
    }

    fun cancelMenuClick() {
        showPlayerMenu.value = false
    }

    fun shareClick() {
        val playable = currentPlayable.value ?: return
        sharer.share(playable as IShare)
    }

    /**
     * Navigates straight away when the track already has its album. Otherwise the delayed
     * coroutine path handles it.
     */
    fun gotoalbumClick() {
        val track = currentPlayable.value
        if (track !is Track) return

        val album = track.album
        if (album != null) navigation.showAlbum(album)
        else gotoAlbumDelayed(track)
    }

    private fun gotoAlbumDelayed(track: Track) =
        uiScope.launch(block = VmActivityMainPlayerGotoAlbumDelayedClosure(this, track))

    /**
     * Does nothing unless the current item is a Track with at least one entry in peoples.
     */
    fun gotoartistClick() {
        val track = currentPlayable.value
        if (track !is Track
            || track.peoples.isEmpty()
        ) return

        navigation.showArtistFromPlayer(track.peoples)
    }

    fun removeFromPlaylistClick(playlist: Playlist) = uiScope
        .launch(block = VmActivityMainPlayerRemoveFromPlaylistClickClosure(this, playlist))

    fun currentPlayableValue() = currentPlayable.value

    // exoplayer states: 1 = idle, 2 = buffering
    private fun updatePlayingState(pState: PlayerState?, egState: Int) {
        // Branch order matters. A PLAYING player state wins over everything. Next, ExoPlayer state
        // 1 gives PAUSED even if the player state is LOADING. For example, (LOADING, 1) gives
        // PAUSED, (PAUSED, 2) gives LOADING, and (IDLE, 3) gives PAUSED.
        playingState.value = when {
            pState == PlayerState.PLAYING -> PlayerState.PLAYING
            egState == 1 -> PlayerState.PAUSED
            pState == PlayerState.LOADING -> PlayerState.LOADING
            egState == 2 -> PlayerState.LOADING
            else -> PlayerState.PAUSED
        }
    }

    fun refreshCanBeDownloadedSeparately(playable: IPlayable?) = uiScope
        .launch(block = VmActivityMainPlayerRefreshCanBeDownloadedSeparatelyClosure(this, playable))

    /**
     * Returns early if the list, the duration or the position is unknown.
     */
    private fun checkIfNeedToGoToFirstTrack() {
        val size = currentPlaylist.value?.size ?: return
        val duration = currentProgress.value?.durationSec ?: return
        val position = currentProgress.value?.progressSec ?: return

        // Acts only with repeat NONE, when under 2 seconds remain, the current item's id matches
        // the last item in the list, and playingState is PAUSED. For example, with duration 200
        // and position 199, a paused last track is reset to item 0 at position 0.
        if (currentRepeatMode.value == PlayerRepeat.NONE) {
            if (duration - position < 2
                && currentPlayable.value?.id == currentPlaylist.value?.get(size - 1)?.id
                && playingState.value == PlayerState.PAUSED
            ) {
                playerController.orderController.setCurrentPlayable(
                    currentPlaylist.value?.get(0)
                )
                playerController.seek(0)
            }
        }
    }
}
