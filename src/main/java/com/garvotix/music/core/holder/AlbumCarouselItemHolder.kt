/*
 * Binds one album to a small carousel card, showing its cover, name, comma-joined artists, a play
 * button and a download status icon. Player state and the current list info are kept in two
 * fields, and each change to either redraws the play button through updateIsPlaying. The player
 * and download subscriptions live only while the card's view is attached to a window. Download
 * state is recomputed in a coroutine started by updateDownload.
 */
package com.garvotix.music.core.holder

import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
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
import com.garvotix.music.core.data.legacy.entity.ResizeType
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

/**
 * The cover width and height are passed to the image loader for every bind, so one holder instance
 * always loads covers at one size.
 */
class AlbumCarouselItemHolder(
    parent: ViewGroup,
    private val coverWidth: Int,
    private val coverHeight: Int
): BaseAlbumHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_albums_small_page, parent, false)
), KoinComponent {

    internal val navigation: Navigation by inject()
    private val prefs: Prefs by inject()
    private val playerController: PlayerController by inject()
    private val bm: LocalBroadcastManager by inject()

    /**
     * Zero means no album list is current, and the play button is then shown as idle.
     */
    private var currentPlayingAlbumId = 0

    private val coverImageView: SimpleDraweeView = itemView.findViewById(R.id.item_recommendations_album_small_cover)
    private val titleTextView: TextView = itemView.findViewById(R.id.item_recommendations_album_small_title)
    private val artistTextView: TextView = itemView.findViewById(R.id.item_recommendations_album_small_singer)
    internal val playImageView: ImageView = itemView.findViewById(R.id.album_play_button)
    internal val playProgress: ProgressBar = itemView.findViewById(tj.megamusic.R.id.player_preparing_progress)
    internal val downloadStatusImage : ImageView = itemView.findViewById(tj.megamusic.R.id.download_status)
    internal var downloadState : DownloadState = DownloadState.UNDEFINED

    private var currentPlayerState = PlayerState.IDLE

    /**
     * The observers are registered with observeForever, which has no lifecycle owner, so detaching
     * is the only place they are removed; a recycled card does not keep reacting to the player.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View?) { subscribe() }
        override fun onViewDetachedFromWindow(v: View?) { unsubscribe() }
    }

    /**
     * The new state is saved before the redraw because updateIsPlaying reads only the stored
     * field.
     */
    private val playerStateObserver : Observer<PlayerState> = object : Observer<PlayerState> {
        override fun onChanged(state: PlayerState) {
            currentPlayerState = state
            updateIsPlaying()
        }
    }

    /**
     * A null info or a list that is not an album resets the id to 0, so no card shows as playing.
     */
    private val currentListInfoObserver : Observer<ListInfo> = object : Observer<ListInfo> {
        override fun onChanged(info: ListInfo?) {
            if (info != null && info.type == ListInfo.Type.ALBUM) {
                currentPlayingAlbumId = info.id
            } else{
                currentPlayingAlbumId = 0
            }
            updateIsPlaying()
        }
    }

    /**
     * The receiver matches broadcasts against contentId, read from whichever album is bound at
     * that moment, or 0 when none is.
     */
    private val downloadReceiver = object : DownloadIntentReceiveHelper(2) {
        override val contentId: Int get() {
            return album?.id ?: 0
        }

        override fun updateState(state: DownloadState, progress: Int) {
            downloadState = state
            updateDownload()
        }
    }

    /**
     * If no album is bound yet, updateIsPlaying falls into its else branch and draws the plain
     * play icon.
     */
    init { itemView.addOnAttachStateChangeListener(onAttachStateChangeListener) ; updateIsPlaying() }

    override fun updateData() {
        val album = album
        if (album != null) {
            ImageManager.setImage(album.cover, coverImageView, coverWidth, coverHeight, ResizeType.resize, R.drawable.stub_album_cover, true, false, prefs.isOffline())
            titleTextView.text = album.name
            // A null artist list becomes empty and yields empty text; names "A" and "B" yield "A,
            // B".
            val artistsString = album.peoples
                ?.asSequence()
                ?.map { it.name }
                ?.toList()
                ?: emptyList()
            artistTextView.text = TextUtils.join(", ", artistsString)
            // Both click listeners are replaced on every bind, so they capture the album now bound
            // and not a recycled one.
            itemView.setOnClickListener { navigation.showAlbum(album) }
            playImageView.setOnClickListener {
                // The spinner appears only when Auth.isAllowPlay() is true, but playAlbum is
                // called in either case.
                if (Auth.isAllowPlay()) {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }
                navigation.playAlbum(album.id)
            }
            updateIsPlaying()
            // The state is reset before recomputing so a recycled card does not keep the previous
            // album's value.
            downloadState = DownloadState.UNDEFINED
            updateDownload()
        }
    }

    private fun subscribe() {
        playerController.playerState.observeForever(playerStateObserver)
        playerController.orderController.currentListInfo().observeForever(currentListInfoObserver)
        downloadReceiver.subscribe(bm)
    }

    private fun unsubscribe() {
        playerController.playerState.removeObserver(playerStateObserver)
        playerController.orderController.currentListInfo().removeObserver(currentListInfoObserver)
        downloadReceiver.unsubscribe(bm)
    }

    /**
     * Only the card whose album id equals currentPlayingAlbumId follows the player; for example,
     * id 42 with the player PLAYING gets the animated icon, and every other card shows the plain
     * play icon.
     */
    private fun updateIsPlaying() {
        val album = album
        if (album != null && currentPlayingAlbumId == album.id) {
            when(currentPlayerState) {
                PlayerState.PLAYING -> {
                    playImageView.setImageResource(R.drawable.ic_now_playing_40)
                    (playImageView.drawable as AnimationDrawable).start()
                    playProgress.visibility = View.GONE
                }
                PlayerState.LOADING -> {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }
                PlayerState.PAUSED, PlayerState.IDLE -> {
                    playImageView.setImageResource(R.drawable.ic_play_40)
                    playProgress.visibility = View.GONE
                }
                else -> {}
            }
        } else {
            playImageView.setImageResource(R.drawable.ic_play_40)
            playProgress.visibility = View.GONE
        }
    }

    /**
     * Each call starts a new coroutine on the main dispatcher in a new scope, so repeated calls
     * are not cancelled or merged.
     */
    internal fun updateDownload() {
        CoroutineScope(Dispatchers.Main).launch(block = AlbumCarouselItemHolderUpdateDownloadClosure(this))
    }
}
