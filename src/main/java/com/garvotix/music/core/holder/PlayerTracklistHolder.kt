/*
 * Binds one row of the player's queue list, either a track or a station, and keeps it in step with
 * the player. The row shows a play or pause icon and a progress bar when its id matches the
 * player's current playable; otherwise it shows the item's cover. Player state, the current
 * playable and progress reach the holder through LiveData observers, and download, offline-mode
 * and connectivity changes arrive as local broadcasts. All of these are registered when the row's
 * view attaches to a window and removed when it detaches. setItem runs on each bind: it stores the
 * item, sets up click and drag handling, then refreshes both views.
 */
package com.garvotix.music.core.holder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerProgress
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.DownloadIntentReceiveHelper
import com.garvotix.music.core.util.ImageManager

import kotlinx.android.synthetic.main.item_in_player_tracklist.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

/**
 * Row holder for the player's tracklist; tracklist is the adapter's list and is used to turn a
 * clicked item into a player position.
 */
class PlayerTracklistHolder(
    parent: ViewGroup,
    private val tracklist: List<Any>,
    private val listener: PlayerTracklistHolder.DragListener?
) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_in_player_tracklist,
            parent,
            false
        )
    ), KoinComponent {
    interface DragListener {
        /**
         * Called with the track id when the drag handle is pressed.
         */
        fun onDragStarted(itemId: Int)
    }

    private val playerController: PlayerController by lazy(
        PlayerTracklistHolderSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition())
    )
    private val bm: LocalBroadcastManager by lazy(
        PlayerTracklistHolderSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition())
    )
    /**
     * Item bound by the last setItem call; null until an IPlayable is bound.
     */
    internal var currentItem: IPlayable? = null
    private var currentState = PlayerState.IDLE
    /**
     * Starts from the player's current value, so the playing check is correct before the first
     * observer callback arrives.
     */
    private var currentPlayable: IPlayable? = playerController.orderController.currentPlayable().value
    internal var downloadState = DownloadState.UNDEFINED

    /**
     * Cover is decoded at 60dp square in pixels, so 180 px at a density of 3.
     */
    internal var coverSize = Dimens.dpToPx(parent.context, 60)

    /**
     * The observeForever observers are not tied to a lifecycle, so each one added here has a
     * matching removal in unsubscribe; a registration added here needs its removal there too.
     */
    private fun subscribe() {
        downloadReceiver.subscribe(bm)
        playerController.progress.observeForever(currentProgressObserver)
        playerController.orderController.currentPlayable().observeForever(currentPlayableObserver)
        playerController.playerState.observeForever(currentPlayerState)
        val offlineFilter = IntentFilter().apply {
            addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        }
        bm.registerReceiver(offlineModeReceiver, offlineFilter)

        val filter = IntentFilter().apply {
            addAction("ACTION_CONNECTED")
            addAction("ACTION_DISCONNECTED")
        }
        bm.registerReceiver(connectivityReceiver, filter)
    }

    private fun unsubscribe() {
        playerController.progress.removeObserver(currentProgressObserver)
        playerController.orderController.currentPlayable().removeObserver(currentPlayableObserver)
        playerController.playerState.removeObserver(currentPlayerState)
        downloadReceiver.unsubscribe(bm)
        bm.unregisterReceiver(offlineModeReceiver)
        bm.unregisterReceiver(connectivityReceiver)
    }

    /**
     * Subscriptions follow the view's attachment, so recycled rows that are off screen stop
     * reacting to player events.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View?) {
            subscribe()
            // Brings the row up to date with any changes it missed while it was detached.
            updateIsPlaying()
        }

        override fun onViewDetachedFromWindow(v: View?) {
            unsubscribe()
        }
    }

    private val currentPlayableObserver = Observer<IPlayable> {
        this@PlayerTracklistHolder.currentPlayable = it
        updateIsPlaying()
    }

    /**
     * Only the row of the current playable moves its bar; rows of other items ignore progress
     * updates.
     */
    private val currentProgressObserver = Observer<PlayerProgress> {
        // -9223372036854775807 marks an unknown duration
        if(
            currentPlayable?.id == currentItem?.id
            && it.durationSec != -9223372036854775807L
            && it.durationSec != 0L
        ) {
            // Multiplying before dividing keeps precision in integer math: 45 of 180 seconds gives
            // 4500 / 180 = 25, whereas 45 / 180 * 100 would give 0.
            itemView.playing_progress.progress = (100 * it.progressSec / it.durationSec).toInt()
        }
    }

    private val currentPlayerState = Observer<PlayerState> {
        currentState = it
        updateIsPlaying()
    }

    /**
     * Chooses between the now-playing look and the plain cover by comparing the ids of the bound
     * item and the player's current playable.
     */
    private fun updateIsPlaying() {
        if (currentPlayable?.id == currentItem?.id) {
            itemView.playing_progress.visibility = View.VISIBLE
            when (currentState) {
                PlayerState.PLAYING -> {
                    itemView.cover.visibility = View.VISIBLE
                    itemView.playing_progress.isIndeterminate = false
                    itemView.cover.setImageResource(R.drawable.ic_current_playable_playing_white)
                }
                PlayerState.PAUSED,
                PlayerState.IDLE -> {
                    itemView.cover.visibility = View.VISIBLE
                    itemView.playing_progress.isIndeterminate = false
                    itemView.cover.setImageResource(R.drawable.ic_current_playable_pausing_white)
                }
                PlayerState.LOADING -> {
                    // INVISIBLE keeps the cover's layout space while the indeterminate bar spins
                    // in its place.
                    itemView.cover.visibility = View.INVISIBLE
                    itemView.playing_progress.isIndeterminate = true
                    itemView.playing_progress.visibility = View.VISIBLE
                }
                else -> {
                }
            }
        } else {
            // Restores the real cover, because the now-playing branch replaced it with a play or
            // pause icon.
            itemView.playing_progress.visibility = View.GONE
            itemView.cover.visibility = View.VISIBLE
            ImageManager.setImage(
                currentItem?.cover,
                itemView.cover,
                coverSize,
                coverSize,
                ResizeType.resize,
                R.drawable.stub_track_cover
            )
        }

    }

    private val downloadReceiver = object : DownloadIntentReceiveHelper(1) {
        override val contentId: Int get() {
            // With no bound item the id falls back to 0.
            return currentItem?.id ?: 0
        }

        override fun updateState(state: DownloadState, progress: Int) {
            downloadState = state
            updateDownload()
            // updateCanPlay is skipped when the download has reached OFFLINE_READY.
            if (downloadState != DownloadState.OFFLINE_READY) {
                updateCanPlay()
            }
        }
    }

    fun updateDownload() {
        // Runs on the main thread because it changes views.
        CoroutineScope(Dispatchers.Main).launch(block = PlayerTracklistHolderUpdateDownloadClosure(this))
    }

    private val offlineModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCanPlay()
        }
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCanPlay()
        }
    }

    /**
     * Must stay below the property declarations, since properties and init blocks run in the order
     * written; placed higher, it would register the listener before that field is set.
     */
    init {
        itemView.addOnAttachStateChangeListener(onAttachStateChangeListener)
    }

    fun updateCanPlay() {
        // Does nothing when no item is bound.
        this@PlayerTracklistHolder.currentItem?.let { item ->
            CoroutineScope(Dispatchers.Main).launch(
                block = PlayerTracklistHolderUpdateCanPlayInlinedLetLambda1(item, this@PlayerTracklistHolder)
            )
        }
    }

    fun setItem(item: Any) {
        if(item is IPlayable) {
            currentItem = item
        }
        // The click listener reads currentState and currentPlayable when the click happens, not
        // when the item is bound.
        itemView.setOnClickListener {
            when(currentState) {
                PlayerState.PAUSED,
                PlayerState.IDLE -> {
                    // indexOf uses equals and returns the first match, or -1 if the item is not in
                    // tracklist.
                    playerController.toPosition(tracklist.indexOf(item))
                    playerController.play()
                }
                PlayerState.PLAYING -> {
                    // Clicking the row that is already playing pauses it; clicking another row
                    // switches playback to that row.
                    if(currentItem?.id == currentPlayable?.id) {
                        playerController.pause()
                    } else {
                        // Switches this row to its plain cover straight away, without waiting for
                        // the observers.
                        itemView.playing_progress.visibility = View.GONE
                        itemView.cover.visibility = View.VISIBLE
                        ImageManager.setImage(
                            currentItem?.cover,
                            itemView.cover,
                            coverSize,
                            coverSize,
                            ResizeType.resize,
                            R.drawable.stub_track_cover
                        )
                        playerController.toPosition(tracklist.indexOf(item))
                        playerController.play()
                    }
                }
                else -> {}
            }
        }
        // Views are reused across binds, so each branch sets the visibility of every field that
        // the other branch changes.
        when (item) {
            is Track -> {
                itemView.title.text = item.name
                itemView.artist.text = item.getPeoplesAsString()
                itemView.duration.text = item.getDurationString()

                // The local-file lookup runs in a coroutine launched on the main thread, and the
                // badge is set when it finishes.
                CoroutineScope(Dispatchers.Main).launch {
                    if (item.findLocalFile() != null)
                        itemView.downloaded.visibility = View.VISIBLE
                    else
                        itemView.downloaded.visibility = View.GONE
                }

                itemView.artist.visibility = View.VISIBLE
                itemView.duration.visibility = View.VISIBLE
                itemView.drag_drop.visibility = View.VISIBLE
                itemView.drag_drop.setOnTouchListener { _, event ->
                    when (event.action) {
                        // Returning true on press keeps the touch stream on the handle; all other
                        // actions return false.
                        MotionEvent.ACTION_DOWN -> {
                            listener?.onDragStarted(item.id)
                            true
                        }
                        else -> false
                    }
                }
            }
            is Station -> {
                itemView.title.text = item.title
                // Stations have no artist, duration, drag handle or download badge, so these are
                // hidden.
                itemView.artist.visibility = View.GONE
                itemView.duration.visibility = View.GONE
                itemView.drag_drop.visibility = View.GONE
                itemView.downloaded.visibility = View.GONE
            }
        }
        // Both refreshes run after currentItem is set, because both read it.
        updateIsPlaying()
        updateCanPlay()
    }
}
