/*
 * Keeps the player's queue in step with the direct list from OrderController, and publishes state,
 * progress and errors as LiveData. Each playable becomes a progressive media source whose URI is
 * resolved when it loads: id-scheme URIs become a local file or an API link, and other URIs pass
 * unchanged. Shuffling uses CustomShuffleOrder with the seed and first track kept in Prefs, so
 * currentListWithIndices can rebuild the same order for display. Player callbacks flow into
 * updateState and updateProgress, and progress is polled every half second while playing.
 */
package com.garvotix.music.core.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.garvotix.music.core.App
import com.garvotix.music.core.analytics.DelayMonitoringHelper
import com.garvotix.music.core.analytics.PlayTimeCounter
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.NetworkUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ShuffleOrder
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.ResolvingDataSource
import java.io.IOException
import org.koin.java.standalone.KoinJavaComponent
import java.util.Random

/**
 * Owns the play queue and the ExoPlayer ([App.player]): every play button ends here.
 * Tracks are queued as `id://<trackId>` and resolved when loaded to the downloaded file or to the API's link;
 * stations are queued with their stream URL.
 */
class PlayerController(
    val context: Context,
    val prefs: Prefs,
    val localStorageUtils: LocalStorageUtils,
    val networkUtils: NetworkUtils
) {

    /**
     * The ExoPlayer comes from the application object rather than being built here.
     */
    val player: SimpleExoPlayer = (context.applicationContext as App).player

    val playerState = MutableLiveData<PlayerState>(PlayerState.IDLE)
    /** ExoPlayer's own state: Player.STATE_IDLE, STATE_BUFFERING, STATE_READY or STATE_ENDED */
    val exoPlayerState = MutableLiveData<Int>(Player.STATE_IDLE)
    val progress = MutableLiveData<PlayerProgress>()
    val error = MutableLiveData<PlayerErrorType>(PlayerErrorType.NONE)

    lateinit var mediaSource: ConcatenatingMediaSource

    val orderController: OrderController

    /**
     * Main-looper handler, because the progress loop sets LiveData values, which must happen on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards the foreground service start so repeated play calls start it once.
     */
    private var serviceStarted = false

    private val dataSourceFactory = ResolvingDataSource.Factory(
        DefaultDataSourceFactory(context, "music"),
        object : ResolvingDataSource.Resolver {
            // ExoPlayer calls this when it opens a source on its loading thread, so the blocking
            // API request in resolveTrackUri stays off the main thread.
            override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
                if (dataSpec.uri.scheme != ID_SCHEME) return dataSpec
                return dataSpec.withUri(resolveTrackUri(dataSpec.uri.host?.toIntOrNull() ?: 0))
            }
        }
    )

    private val progressUpdater = object : Runnable {
        override fun run() {
            updateProgress()
            // Removing before posting again keeps only one pending update, even when updateState
            // posts this runnable many times.
            handler.removeCallbacks(this)
            // The loop ends by itself once playback stops; the next PLAYING state posts it again.
            if (player.isPlaying) handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /** The list in play order (shuffled or not) and, for each of its items, its index in the direct list */
    val currentListWithIndices: Pair<List<Int>, List<IPlayable>>
        get() {
            val direct = orderController.getDirectList()
            // Rebuilds the order from the same Prefs seed and first track that createShuffleOrder
            // uses.
            val indices = if (player.shuffleModeEnabled && direct.isNotEmpty()) {
                CustomShuffleOrder.setFirstTrackNumber(prefs.playerShuffleFirstTrackNumber)
                CustomShuffleOrder(direct.size, shuffleSeed()).toList()
            } else direct.indices.toList()
            // For example, indices [2, 0, 1] pair with direct[2], direct[0] and direct[1].
            return Pair(indices, indices.map { direct[it] })
        }

    init {
        player.addListener(EventListener())
        player.addAnalyticsListener(PlayerControllerClosure())
        // Created before updatePlaylist, which reads its direct list and current playable.
        orderController = OrderController(this, prefs)
        orderController.playerShuffleUpdated = PlayerControllerClosure3(this)
        // The first queue is built without prepare, so nothing loads until play.
        updatePlaylist(false, false)
    }

    /** Rebuilds the player's queue from the direct list and moves to the current playable */
    fun updatePlaylist(fromStart: Boolean, prepare: Boolean) {
        val list = orderController.getDirectList()
        // fromStart begins the new queue at 0 ms; otherwise the current position carries over.
        val position = if (fromStart) 0L else player.currentPosition
        // Finds the current playable's index in the direct list; indexOfFirst gives -1 when the
        // playable is absent or none is set, and that becomes 0.
        val index = list.indexOfFirst { it.getId() == orderController.currentPlayable().value?.getId() }
            .coerceAtLeast(0)
        if (prefs.isShuffle) {
            val first = prefs.playerShuffleFirstTrackNumber
            // A first track is stored only when the saved one is missing or outside the new list,
            // so a rebuilt queue keeps its leading track.
            if (first == null || first !in list.indices) prefs.playerShuffleFirstTrackNumber = index
        }
        // Must come before createShuffleOrder, which builds a CustomShuffleOrder from this shared
        // companion value.
        CustomShuffleOrder.setFirstTrackNumber(prefs.playerShuffleFirstTrackNumber)
        // Not atomic, so each playable is its own window, and lazy preparation prepares a child
        // only when it is needed.
        mediaSource = ConcatenatingMediaSource(
            false,
            true,
            createShuffleOrder(false),
            *list.map { createMediaSource(it) }.toTypedArray()
        )
        player.setMediaSource(mediaSource, false)
        if (list.isNotEmpty()) player.seekTo(index, position)
        if (prepare) player.prepare()
        orderController.updateCurrentList()
    }

    fun play() {
        // With nothing queued the call does nothing.
        if (orderController.getDirectList().isEmpty()) return
        // Only Track playables need play permission. Without it, the auth flow starts and
        // NOT_AUTHORIZED is published instead of playing.
        if (orderController.currentPlayable().value is Track && !Auth.isAllowPlay()) {
            Auth.performActionForAllowPlay()
            error.value = PlayerErrorType.NOT_AUTHORIZED
            return
        }
        // offline only a downloaded track plays; the user is told so
        val current = orderController.currentPlayable().value
        // The helper is asked only for a track with no local file; when it returns true, the
        // player pauses instead of playing.
        if (current is Track && localStorageUtils.findTrackFile(current.id) == null &&
            KoinJavaComponent.get(InternetModeUtils::class.java).showInternetModeToastForPlayableIfNeed()) return pause()
        // Clears an earlier error, which would otherwise keep updateState at PAUSED.
        if (error.value != PlayerErrorType.NONE) error.value = PlayerErrorType.NONE
        startService()
        PlayTimeCounter.playRequested()
        // An idle player, after a new queue or an error, must be prepared before it can play. An
        // ended player is rewound to the start of its current item.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(player.currentWindowIndex, 0)
        player.playWhenReady = true
        updateState()
    }

    fun pause() {
        player.playWhenReady = false
        updateState()
    }

    /** [percent] of the current track's length */
    fun seek(percent: Int) {
        val duration = player.duration
        // With an unknown duration only 0% can seek, to the start; any other percent is ignored.
        if (duration == C.TIME_UNSET) {
            if (percent == 0) player.seekTo(0)
            return
        }
        // A 200000 ms track at 25% seeks to 50000 ms; multiplying before dividing keeps the Long
        // precise.
        player.seekTo(duration * percent / 100)
        updateProgress()
    }

    fun back() {
        // More than 3 s into the item, or with no previous item, back restarts the item; otherwise
        // it goes to the previous one.
        if (player.currentPosition > BACK_RESTARTS_AFTER_MS || !player.hasPrevious()) player.seekTo(0)
        else player.previous()
        updateCurrentPlayable()
    }

    fun forward() {
        when {
            player.hasNext() -> player.next()
            player.repeatMode == Player.REPEAT_MODE_ONE && player.currentTimeline.windowCount > 0 -> {
                // one track on repeat: the button still moves on along the list
                val next = player.currentTimeline.getNextWindowIndex(
                    player.currentWindowIndex, Player.REPEAT_MODE_ALL, player.shuffleModeEnabled
                )
                if (next != C.INDEX_UNSET) player.seekTo(next, 0)
            }
            else -> return
        }
        // Reached only when the player moved; the early return leaves the current playable
        // untouched.
        updateCurrentPlayable()
    }

    /** Moves to [pos] of the current (play-order) list */
    fun toPosition(pos: Int) {
        // pos counts in play order. The returned index is in direct order, which is the order of
        // the media source's windows.
        val index = orderController.getDirectPositionFromCurrent(pos)
        if (index < 0 || index >= mediaSource.size) return
        player.seekTo(index, 0)
        val playable = orderController.getDirectList()[index]
        // The controller is updated right away rather than waiting for onMediaItemTransition, and
        // the position is saved.
        orderController.setCurrentPlayable(playable)
        orderController.savePosition(playable)
    }

    /** Moves to [pos] from the player view, [state] being the view's state; playback goes on as it was */
    fun toPosition(pos: Int, state: Int) {
        // Read before the seek, so a playing player resumes through play(), which repeats the auth
        // and offline checks for the new item.
        val wasPlaying = player.playWhenReady
        toPosition(pos)
        if (wasPlaying) play()
    }

    fun moveMediaSource(fromPos: Int, toPos: Int) {
        // Calls made before the first queue exists, or with out-of-range positions, are ignored.
        if (!::mediaSource.isInitialized) return
        if (fromPos !in 0 until mediaSource.size || toPos !in 0 until mediaSource.size) return
        mediaSource.moveMediaSource(fromPos, toPos)
    }

    fun removeMediaSource(position: Int) {
        if (!::mediaSource.isInitialized || position !in 0 until mediaSource.size) return
        mediaSource.removeMediaSource(position)
    }

    internal fun createShuffleOrder(reset: Boolean): ShuffleOrder {
        // A new random seed is drawn on reset or when none is saved; otherwise the saved seed
        // reproduces the earlier order.
        if (reset || prefs.playerShuffleSeed == null) prefs.playerShuffleSeed = Random().nextInt()
        return CustomShuffleOrder(orderController.getDirectList().size, shuffleSeed())
    }

    /**
     * With no saved seed, 0 is used.
     */
    private fun shuffleSeed(): Long = (prefs.playerShuffleSeed ?: 0).toLong()

    private fun createMediaSource(playable: IPlayable): MediaSource {
        val uri = playable.uri
        // The playable itself is the tag, which updateCurrentPlayable reads back from the current
        // media item; the media id is its id as text.
        val item = MediaItem.Builder()
            .setUri(uri)
            .setMediaId(playable.getId().toString())
            .setTag(playable)
            .build()
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item)
    }

    /** The downloaded file of the track when there is one, otherwise the link that the API gives */
    private fun resolveTrackUri(trackId: Int): Uri {
        val file = localStorageUtils.findTrackFile(trackId)
        // A local file is used only if it still exists on disk.
        if (file != null && file.exists()) return Uri.fromFile(file)
        // Every failure here, including a null link, becomes an IOException, which ExoPlayer
        // reports as a load error through onPlayerError.
        if (!Auth.isAllowPlay()) throw IOException("Playing is not allowed")
        val url = try {
            API.getTrackURL(trackId)
        } catch (e: Exception) {
            throw IOException(e)
        } ?: throw IOException("No link for track $trackId")
        // The link is handed to delay monitoring before the player loads it.
        DelayMonitoringHelper.setNeedMonitorDelay(trackId, url)
        return Uri.parse(url)
    }

    private fun startService() {
        if (serviceStarted) return
        // Set before the start so repeated calls do nothing; a failed start clears it, so the next
        // play tries again.
        serviceStarted = true
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(SERVICE_ACTION_START).setComponent(ComponentName(context, PLAYER_SERVICE))
            )
        } catch (e: Exception) {
            serviceStarted = false
        }
    }

    internal fun updateCurrentPlayable() {
        // Items whose tag is not an IPlayable are ignored.
        val playable = player.currentMediaItem?.playbackProperties?.tag as? IPlayable ?: return
        // Only a different id is pushed, so the LiveData does not fire for the same playable; the
        // position is saved either way.
        if (orderController.currentPlayable().value?.getId() != playable.getId()) {
            orderController.setCurrentPlayable(playable)
        }
        orderController.savePosition(playable)
    }

    internal fun updateState() {
        // Checks go in order, so a source error wins over everything. Buffering with playWhenReady
        // on falls through to LOADING, and so does idle with playWhenReady on.
        val state = when {
            error.value == PlayerErrorType.SOURCE_ERROR -> PlayerState.PAUSED
            player.playbackState == Player.STATE_IDLE && !player.playWhenReady -> PlayerState.IDLE
            !player.playWhenReady || player.playbackState == Player.STATE_ENDED -> PlayerState.PAUSED
            player.playbackState == Player.STATE_READY -> PlayerState.PLAYING
            else -> PlayerState.LOADING
        }
        // Set only on change, so observers are not woken for the same state.
        if (playerState.value != state) playerState.value = state
        // PLAYING starts the progress loop; any other state writes one final progress snapshot.
        if (state == PlayerState.PLAYING) handler.post(progressUpdater)
        else updateProgress()
    }

    internal fun updateProgress() {
        val duration = player.duration
        // Values are in seconds by integer division, so 125700 ms becomes 125; an unknown duration
        // stays C.TIME_UNSET instead of being divided.
        val value = PlayerProgress(
            player.currentPosition / 1000,
            if (duration == C.TIME_UNSET) C.TIME_UNSET else duration / 1000
        )
        progress.value = value
        // Play time is counted only while playing and with a known duration.
        if (player.isPlaying && duration != C.TIME_UNSET) {
            PlayTimeCounter.setProgress(value.progressSec.toInt(), value.durationSec.toInt())
        }
    }

    inner class EventListener : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            exoPlayerState.value = state
            // An ended queue stops the play-time counter before the state is worked out again.
            if (state == Player.STATE_ENDED) PlayTimeCounter.setTrackStopped()
            updateState()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updateState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            orderController.currentPlayable().value?.let {
                DelayMonitoringHelper.playingChanged(it.getId(), isPlaying)
            }
            updateState()
        }

        /**
         * Fires on every move to another item, whether manual or automatic, so the current
         * playable and progress follow the player.
         */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            updateCurrentPlayable()
            updateProgress()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Seeks and automatic advances move the position without a state change, so progress
            // is refreshed here.
            updateProgress()
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            error.value = PlayerErrorType.SOURCE_ERROR
            // playWhenReady is cleared so the failed item is not retried on its own.
            player.playWhenReady = false
            updateState()
            // the queue is given to the player again, so that the next play retries the item
            if (this@PlayerController::mediaSource.isInitialized) {
                val source = PlayerControllerEventListenerOnPlayerErrorClosure1x2(this@PlayerController).get()
                // false keeps the player's position instead of resetting it to the default.
                player.setMediaSource(source as ConcatenatingMediaSource, false)
            }
        }
    }

    companion object {
        const val ID_SCHEME = "id"
        // PlayerService, named rather than referenced: the service's notification opens the main activity
        private const val PLAYER_SERVICE = "com.garvotix.music.core.player.PlayerService"
        private const val SERVICE_ACTION_START = "ACTION_START"
        /**
         * Period of the progress loop while playing.
         */
        private const val PROGRESS_INTERVAL_MS = 500L
        /**
         * Past this point into an item, back restarts the item instead of going to the previous
         * one.
         */
        private const val BACK_RESTARTS_AFTER_MS = 3000L
    }
}
