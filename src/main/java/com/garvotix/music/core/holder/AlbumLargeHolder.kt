/*
 * Shows one album as a large recommendation card with its cover, title, artists and a play button
 * whose icon follows the shared player, plus a download status. Views are bound once in the
 * constructor, and each new album arrives through setAlbum, which lets the base class trigger
 * updateData. While the item view is attached to a window, the holder observes player state, the
 * current list and download broadcasts. Each update writes to currentPlayerState,
 * currentPlayingAlbumId or downloadState and then redraws through updateIsPlaying or
 * updateDownload.
 */
package com.garvotix.music.core.holder

import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.R
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Track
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

class AlbumLargeHolder(
    private val parent: ViewGroup,
    private val coverWidth: Int,
    private val coverHeight: Int
) : BaseAlbumHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.item_recommendations_albums_large_page,
        parent,
        false
    )
), KoinComponent {

    /**
     * Tracks handed over with the album; nothing in this class reads them after setAlbum stores
     * them.
     */
    private var tracks: ArrayList<Track>? = null

    private val prefs: Prefs by inject()
    private val navigation: Navigation by inject()
    private val playerController: PlayerController by inject()
    private val coverImageView: SimpleDraweeView = itemView.findViewById(R.id.album_large_cover)
    private val titleTextView: TextView = itemView.findViewById(R.id.album_large_title)
    private val artistTextView: TextView = itemView.findViewById(R.id.album_large_singer)
    private val tracksLayout: LinearLayout = itemView.findViewById(R.id.album_large_tracks)
    private val playImageView: ImageView = itemView.findViewById(R.id.album_play_button)
    private val playProgress: ProgressBar = itemView.findViewById(tj.megamusic.R.id.player_preparing_progress)
    internal val downloadStatusImage: ImageView = itemView.findViewById(tj.megamusic.R.id.download_status)

    /**
     * Id of the album the player is working through; 0 means the current list is not an album.
     */
    private var currentPlayingAlbumId: Int = 0
    private var currentPlayerState: PlayerState = PlayerState.IDLE

    private val bm: LocalBroadcastManager by inject()
    /**
     * Internal so the download resolver in this package can write the result; UNDEFINED until a
     * lookup or broadcast sets it.
     */
    internal var downloadState: DownloadState = DownloadState.UNDEFINED

    /**
     * Ties the LiveData and broadcast subscriptions to window attachment, so a recycled or removed
     * card stops getting player and download events.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            subscribe()
        }

        override fun onViewDetachedFromWindow(v: View) {
            unsubscribe()
        }
    }

    init {
        itemView.addOnAttachStateChangeListener(onAttachStateChangeListener)
        // Both branches of updateIsPlaying give the play icon while the state is IDLE, so a new
        // card always starts with the play icon and a hidden progress bar.
        updateIsPlaying()
    }


    private val playerStateObserver = object : Observer<PlayerState> {
        override fun onChanged(state: PlayerState) {
            currentPlayerState = state
            updateIsPlaying()
        }
    }


    private val currentListInfoObserver = object : Observer<ListInfo> {
        override fun onChanged(info: ListInfo?) {

            // Any non-album list, or a null info, resets the id to 0, so no album card looks
            // active.
            if (info?.type == ListInfo.Type.ALBUM) {
                currentPlayingAlbumId = info.id
            } else {
                currentPlayingAlbumId = 0
            }
            updateIsPlaying()
        }
    }


    /**
     * Listens for download broadcasts of content type 2, the same type the database lookup uses,
     * and matches them against the bound album.
     */
    private val downloadReceiver = object : DownloadIntentReceiveHelper(2) {

        override val contentId: Int get() {
            // With no album bound, 0 is used as the content id.
            return album?.id ?: 0
        }

        override fun updateState(state: DownloadState, progress: Int) {
            downloadState = state
            updateDownload()
        }
    }

    /**
     * Tracks must be stored before the album, because assigning super.album may start a redraw.
     */
    fun setAlbum(album: Album?, tracks: ArrayList<Track>?) {
        this.tracks = tracks
        super.album = album
    }

    override fun updateData() {

        val album = album

        if (album != null) {
            // The cover is requested at the card size minus horizontal padding, for example 300
            // wide with 16 + 16 padding gives 268.
            val offset = itemView.paddingLeft + itemView.paddingRight

            ImageManager.setImage(
                album.cover,
                coverImageView,
                coverWidth - offset,
                coverHeight - offset,
                ResizeType.resize,
                R.drawable.stub_album_cover,
                true,
                onlyCache = prefs.isOffline()
            )

            artistTextView.text = album.getPeoplesAsString()
            titleTextView.text = album.name

            // The listener is set again on each bind, so it always plays the album bound at that
            // time.
            playImageView.setOnClickListener {

                // The loading look appears at once only when playing is allowed; playAlbum is
                // called either way.
                if (Auth.isAllowPlay()) {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }

                navigation.playAlbum(album.id)
            }


            // The old album's state is cleared before the new one is looked up.
            downloadState = DownloadState.UNDEFINED

            updateDownload()


        }

    }

    /**
     * observeForever has no lifecycle owner, so each registration here must be matched by the
     * removal in unsubscribe.
     */
    private fun subscribe() {

        playerController.playerState.observeForever(playerStateObserver)
        playerController.orderController.currentListInfo()
            .observeForever(currentListInfoObserver)
        downloadReceiver.subscribe(bm)
    }


    private fun unsubscribe() {
        playerController.playerState.removeObserver(playerStateObserver)
        playerController.orderController.currentListInfo()
            .removeObserver(currentListInfoObserver)
        downloadReceiver.unsubscribe(bm)
    }

    private fun updateIsPlaying() {
        val playingAlbumId = currentPlayingAlbumId
        val album = album

        // The playing look applies only when this card's album is the one the player is on; any
        // other card shows plain play.
        if (album == null || playingAlbumId != album.id) {

            playImageView.setImageResource(R.drawable.ic_play_40)
            playProgress.visibility = View.GONE
        } else {
            when (currentPlayerState) {
                // The cast needs ic_now_playing_40 to load as an AnimationDrawable; start() runs
                // its frames.
                PlayerState.PLAYING -> {
                    playImageView.setImageResource(R.drawable.ic_now_playing_40)
                    (playImageView.drawable as AnimationDrawable).start()
                    playProgress.visibility = View.GONE
                }
                PlayerState.PAUSED, PlayerState.IDLE -> {
                    playImageView.setImageResource(R.drawable.ic_play_40)
                    playProgress.visibility = View.GONE
                }
                // LOADING gives the same circle and progress bar that a click shows before the
                // player reports back.
                PlayerState.LOADING -> {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }
            }
        }
    }

    // Refreshes the download state on the main dispatcher.
    internal fun updateDownload() {

        // Each call starts a fresh coroutine on the main thread; the block gets this holder.
        CoroutineScope(Dispatchers.Main).launch(block = AlbumLargeHolderUpdateDownloadClosure(this))
    }

}
