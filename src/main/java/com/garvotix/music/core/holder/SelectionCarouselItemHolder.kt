/*
 * Binds one selection's cover and title into a carousel page and keeps its play button and offline
 * badge in step with the player and with stored downloads. Player-state and current-list observers
 * and the download receiver are registered only while the item view is attached to a window. They
 * are removed on detach. Player callbacks feed updateIsPlaying through the shared fields
 * currentPlayerState and currentPlayingSelectionId. Download broadcasts and each rebind feed
 * updateDownload, which recomputes downloadState from the database and shows or hides the badge.
 */
package com.garvotix.music.core.holder

import android.graphics.drawable.AnimationDrawable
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
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.DownloadIntentReceiveHelper
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.facebook.drawee.view.SimpleDraweeView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectionCarouselItemHolder(
    parent: ViewGroup,
    private val coverWidth: Int,
    private val coverHeight: Int
) : BaseSelectionHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_square_page, parent, false)
), KoinComponent{

    internal val navigation: Navigation by inject()
    private val prefs: Prefs by inject()
    private val playerController: PlayerController by inject()
    private val bm: LocalBroadcastManager by inject()
    private val coverImageView: SimpleDraweeView = itemView.findViewById(R.id.cover)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    internal val playImageView: ImageView = itemView.findViewById(R.id.play_button)
    internal val playProgress: ProgressBar = itemView.findViewById(R.id.player_preparing_progress)

    internal val downloadStatusImage: ImageView = itemView.findViewById(R.id.download_status)
    internal var downloadState: DownloadState = DownloadState.UNDEFINED

    /**
     * 0 means no selection list is current; it is compared directly with the bound selection's id.
     */
    private var currentPlayingSelectionId: Int = 0
    private var currentPlayerState = PlayerState.IDLE

    /**
     * Subscriptions follow window attachment rather than binding, so a holder scrolled off screen
     * stops getting updates and picks up the current values again when it is reattached.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener{
        override fun onViewDetachedFromWindow(p0: View) {
            unsubscribe()
        }

        override fun onViewAttachedToWindow(p0: View) {
            subscribe()
        }

    }

    private val playerStateObserver = object: Observer<PlayerState>{
        override fun onChanged(state: PlayerState) {
            currentPlayerState = state
            updateIsPlaying()
        }

    }

    private val currentListInfoObserver = object : Observer<ListInfo?> {
        override fun onChanged(info: ListInfo?) {
            // Only a SELECTION list's id is kept; any other list type, or null, resets the id to
            // 0, so no card matches it as playing.
            if (info != null && info.type == ListInfo.Type.SELECTION) {
                currentPlayingSelectionId = info.id
            } else {
                currentPlayingSelectionId = 0
            }
            updateIsPlaying()
        }

    }

    private val downloadReceiver = object : DownloadIntentReceiveHelper(4) {

        // Falls back to 0 while no selection is bound; 4 is the same value passed to the DB
        // lookups in updateDownload.
        override val contentId: Int get() {
            return selection?.id ?: 0
        }

        override fun updateState(state: DownloadState, progress: Int) {
            // The reported state is stored, then updateDownload overwrites it from the database,
            // so the badge follows the stored record; progress is not used.
            downloadState = state
            updateDownload()
        }
    }

    init{
        // Registered once in init, so the holder keeps a single listener across rebinds.
        itemView.addOnAttachStateChangeListener(onAttachStateChangeListener)
    }

    override fun updateData() {
        selection?.let { _selection ->
            ImageManager.setImage(
                _selection.extraCover ?: _selection.cover,
                coverImageView,
                coverWidth,
                coverHeight,
                ResizeType.crop,
                R.drawable.stub_selection_cover,
                true,
                false,
                prefs.isOffline()
            )
            titleTextView.text = _selection.title

            // The loading look is set at once only when Auth allows play; playSelection is called
            // either way. Later player callbacks replace this look through updateIsPlaying.
            playImageView.setOnClickListener {
                if (Auth.isAllowPlay()) {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }
                navigation.playSelection(_selection.id)
            }
            itemView.setOnClickListener {
                navigation.showSelection(_selection)
            }
            updateIsPlaying()
            // Reset before recomputing so that a recycled holder does not keep the previous
            // selection's state.
            downloadState = DownloadState.UNDEFINED
            updateDownload()
        }

    }

    private fun subscribe() {
        downloadReceiver.subscribe(bm)
        playerController.playerState.observeForever(playerStateObserver)
        playerController.orderController.currentListInfo().observeForever(currentListInfoObserver)
    }

    private fun unsubscribe(){
        downloadReceiver.unsubscribe(bm)
        playerController.playerState.removeObserver(playerStateObserver)
        playerController.orderController.currentListInfo().removeObserver(currentListInfoObserver)
    }


    /**
     * For example, with selection 12 bound, current list 12 and state PLAYING, the card shows the
     * animated now-playing icon. If the current list is 7, card 12 shows the plain play icon
     * whatever the state. States outside the listed ones leave the icon unchanged.
     */
    private fun updateIsPlaying(){
        val currentPlayingSelId = currentPlayingSelectionId
        val _selection = selection
        if (_selection == null || currentPlayingSelId != _selection.id) {
            playImageView.setImageResource(R.drawable.ic_play_40)
            playProgress.visibility = View.GONE
        } else {
            when (currentPlayerState) {
                PlayerState.LOADING -> {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }
                PlayerState.PLAYING -> {
                    playImageView.setImageResource(R.drawable.ic_now_playing_40)
                    // The cast holds only while ic_now_playing_40 inflates to an
                    // AnimationDrawable; start is needed to run its frames.
                    val anim = playImageView.drawable as AnimationDrawable
                    anim.start()
                    playProgress.visibility = View.GONE
                }
                PlayerState.PAUSED, PlayerState.IDLE -> {
                    playImageView.setImageResource(R.drawable.ic_play_40)
                    playProgress.visibility = View.GONE
                }
                else -> {}
            }
        }
    }

    internal fun updateDownload() {
        // Each call launches in a new main-dispatcher scope that is not tied to the holder, so the
        // database lookups below run inside this main-thread coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            val _selection = this@SelectionCarouselItemHolder.selection
            if (_selection == null) {
                downloadState = DownloadState.ONLINE_ONLY
            } else {
                val download =
                    DB.instance().getDownload(4, _selection.id)
                // A completed record gives OFFLINE_READY and any other record gives
                // OFFLINE_LOADING; with no record, or with no selection bound, the state is
                // ONLINE_ONLY.
                if (download?.isCompleted == true) {
                    downloadState = DownloadState.OFFLINE_READY
                } else if (DB.instance().hasDownload(4, _selection.id)) {
                    downloadState = DownloadState.OFFLINE_LOADING
                } else {
                    downloadState = DownloadState.ONLINE_ONLY
                }
            }
            // Only OFFLINE_READY shows the badge; loading and online-only both hide it.
            downloadStatusImage.visibility = if (downloadState == DownloadState.OFFLINE_READY) View.VISIBLE else View.GONE
        }
    }
}
