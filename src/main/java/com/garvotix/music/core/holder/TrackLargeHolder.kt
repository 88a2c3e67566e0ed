/*
 * Renders one track row with its cover, artist, title, duration, playback progress and download
 * controls, and keeps it in sync with the player and the download and network events. While the
 * row's view is attached to a window it observes the player's current playable, state and
 * progress, and listens to local broadcasts; on detach it removes all of them. Changes of playable
 * or connectivity re-run updateData, player state changes re-run updateIsPlaying, and download
 * broadcasts set downloadState before refreshing the download UI and playability. The track itself
 * comes from BaseTrackHolder.
 */
package com.garvotix.music.core.holder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.R
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerProgress
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.DownloadIntentReceiveHelper
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ThemeUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.exoplayer2.C
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * coverWidth and covetHeight are passed to ImageManager as the target size when the row shows the
 * track's own cover art.
 */
abstract class TrackLargeHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback?, private val coverWidth : Int, private val covetHeight : Int) : BaseTrackHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_track_large, parent, false), callback), KoinComponent {
    private val prefs: Prefs by inject()
    private val bm: LocalBroadcastManager by inject()
    private val downloader: Downloader by inject()
    private val navigation: Navigation by inject()
    private val playerController: PlayerController by lazy(TrackLargeHolderSpecialInlinedInjectClosure5(this, "", null, emptyParameterDefinition()))
    private val themeUtils: ThemeUtils by lazy(TrackLargeHolderSpecialInlinedInjectClosure6(this, "", null, emptyParameterDefinition()))

    protected val cover: SimpleDraweeView = itemView.findViewById(R.id.cover)
    private val artist: TextView = itemView.findViewById(R.id.artist)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val duration: TextView = itemView.findViewById(R.id.duration)
    private val playingProgress: ProgressBar = itemView.findViewById(R.id.playing_progress)
    internal val downloadButton: ImageView = itemView.findViewById(R.id.download)
    internal val downloadProgressImage: ProgressBar = itemView.findViewById(R.id.download_progress)
    protected val menuButton: ImageView = itemView.findViewById(R.id.menu)

    /**
     * Written by the download receiver and reset to UNDEFINED by every updateData call.
     */
    internal var downloadState = DownloadState.UNDEFINED

    /**
     * Passed to the track menu when the menu button is clicked.
     */
    internal var parentPlaylist: Playlist? = null

    /**
     * Called when the view is attached to a window. observeForever keeps each observer registered
     * until it is removed, so every registration here must be undone in unsubscribe.
     */
    fun subscribe() {
        if (track == null) return
        downloadReceiver.subscribe(bm)
        playerController.orderController.currentPlayable().observeForever(playableObserver)
        playerController.playerState.observeForever(playerStateObserver)
        playerController.progress.observeForever(currentProgressObserver)

        // Both the connected and disconnected actions go to the same receiver, which re-runs
        // updateData.
        val intentFilter1 = IntentFilter()
        intentFilter1.addAction("ACTION_CONNECTED")
        intentFilter1.addAction("ACTION_DISCONNECTED")
        bm.registerReceiver(connectivityReceiver, intentFilter1)

        val intentFilter2 = IntentFilter()
        intentFilter2.addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        bm.registerReceiver(offlineModeReceiver, intentFilter2)
    }

    /**
     * Called when the view is detached from its window, and undoes each registration made by
     * subscribe.
     */
    fun unsubscribe() {
        downloadReceiver.unsubscribe(bm)
        playerController.orderController.currentPlayable().removeObserver(playableObserver)
        bm.unregisterReceiver(connectivityReceiver)
        playerController.playerState.removeObserver(playerStateObserver)
        bm.unregisterReceiver(offlineModeReceiver)
        playerController.progress.removeObserver(currentProgressObserver)
    }

    private val playableObserver = object : Observer<IPlayable> {
        override fun onChanged(p0: IPlayable?) {
            updateData()
        }
    }

    private val playerStateObserver = object : Observer<PlayerState> {
        override fun onChanged(p0: PlayerState?) {
            updateIsPlaying()
        }
    }

    /**
     * Moves the progress bar only when this row's track is the current playable. No current
     * playable ends the call early, and an unset or zero duration is skipped, which also avoids
     * dividing by zero.
     */
    private val currentProgressObserver = object : Observer<PlayerProgress> {
        override fun onChanged(p0: PlayerProgress?) {
            val thisId = track.id
            val currentPlayableId = playerController.orderController.currentPlayable().value?.id ?: return

            if (thisId.equals(currentPlayableId) && p0!!.durationSec != C.TIME_UNSET && p0.durationSec != 0L) {
                // The multiplication comes before the division so integer math keeps precision.
                // For example, progressSec 30 and durationSec 120 give 3000 / 120 = 25 percent.
                playingProgress.setProgress((100 * p0.progressSec / p0.durationSec).toInt())
            }
        }
    }

    /**
     * Reports the track's id_int as its contentId. Each state update is stored in downloadState
     * before the UI is redrawn from it.
     */
    private val downloadReceiver = object : DownloadIntentReceiveHelper(1) {
        override val contentId: Int get() {
            return track.id_int
        }

        override fun updateState(state: DownloadState, progress: Int) {
            downloadState = state
            updateDownload()
            // Playability is checked again for every download state except OFFLINE_READY.
            if (downloadState != DownloadState.OFFLINE_READY) {
                updateCanPlay()
            }
        }
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Может измениться доступность трека
            updateData()
        }
    }

    private val offlineModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCanPlay()
        }
    }

    /**
     * Does nothing without a track. Otherwise it fills in the texts, then clears downloadState, so
     * updateDownload draws from UNDEFINED until the receiver reports a real state.
     */
    override fun updateData() {
        if (track == null) return
        artist.text = track.getPeoplesAsString()
        title.text = track.name
        duration.text = track.getDurationString()
        updateCanPlay()
        updateIsPlaying()
        downloadState = DownloadState.UNDEFINED
        updateDownload()
    }

    /**
     * Matches rows to the current playable by id. The matching row shows a play or pause icon in
     * the cover view instead of the artwork; every other row shows its cover art and hides the
     * progress bar.
     */
    fun updateIsPlaying() {
        val currentPlayable = playerController.orderController.currentPlayable().value
        val state = playerController.playerState.value

        if (currentPlayable != null && track.id.equals(currentPlayable.id)) {
            playingProgress.visibility = View.VISIBLE
            // A null player state ends the call here, after the progress bar has already been made
            // visible.
            when (state ?: return) {
                PlayerState.PLAYING -> {
                    cover.visibility = View.VISIBLE
                    playingProgress.isIndeterminate = false
                    cover.setImageResource(R.drawable.ic_current_playable_playing_icon_tint)
                }
                PlayerState.PAUSED -> {
                    cover.visibility = View.VISIBLE
                    playingProgress.isIndeterminate = false
                    cover.setImageResource(R.drawable.ic_current_playable_pausing_icon_tint)
                }
                // IDLE shows the same pausing icon as PAUSED.
                PlayerState.IDLE -> {
                    cover.visibility = View.VISIBLE
                    playingProgress.isIndeterminate = false
                    cover.setImageResource(R.drawable.ic_current_playable_pausing_icon_tint)
                }
                // While loading, the cover is hidden and the progress bar spins indeterminately in
                // its place.
                PlayerState.LOADING -> {
                    cover.visibility = View.INVISIBLE
                    playingProgress.isIndeterminate = true
                    playingProgress.visibility = View.VISIBLE
                }
            }
        } else {
            playingProgress.visibility = View.GONE
            cover.visibility = View.VISIBLE
            // In offline mode only cached images are used, and the stub drawable stands in for the
            // cover art.
            ImageManager.setImage(
                    imageName = track.cover,
                    view = cover,
                    viewWidth = coverWidth,
                    viewHeight = covetHeight,
                    resize = ResizeType.resize,
                    stub = R.drawable.stub_track_cover,
                    onlyCache = prefs.isOffline()
            )
        }
    }

    /**
     * Dims the whole row to 35 percent opacity when the track cannot be played now. The check and
     * the alpha change run in a new coroutine on the main dispatcher.
     */
    override fun updateCanPlay() {
        CoroutineScope(Dispatchers.Main).launch {
            if (track.canPlayNow()) {
                itemView.alpha = 1f
            } else {
                itemView.alpha = 0.35f
            }
        }
    }

    /**
     * Like state is not shown in this holder, so this is a no-op.
     */
    override fun updateLike(isLiked: Boolean) {

    }

    /**
     * Redraws the download controls in a coroutine on the main dispatcher.
     */
    override fun updateDownload() {
        CoroutineScope(Dispatchers.Main).launch(block = TrackLargeHolderUpdateDownloadClosure(this))
    }

    fun setParentPlaylist(parentPlaylist: Playlist?) {
        this.parentPlaylist = parentPlaylist
    }

    /**
     * Hides the download and menu buttons. Nothing in this class shows them again.
     */
    fun hideControls() {
        downloadButton.visibility = View.GONE
        menuButton.visibility = View.GONE
    }

    /**
     * Ties all subscriptions to window attachment, so a row that is off screen receives no player
     * or broadcast updates.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(p0: View?) {
            subscribe()
        }

        override fun onViewDetachedFromWindow(p0: View?) {
            unsubscribe()
        }
    }

    /**
     * Registers the attach listener once for the holder's lifetime. Row clicks go to the optional
     * callback, the download button starts a download of the track, and the menu button opens the
     * track menu with the parent playlist.
     */
    init {
        itemView.addOnAttachStateChangeListener(onAttachStateChangeListener)

        itemView.setOnClickListener {
            callback?.playTrack(track)
        }

        downloadButton.setOnClickListener {
            downloader.download(track)
        }

        menuButton.setOnClickListener {
            navigation.showTrackMenu(track, parentPlaylist)
        }
    }

}
