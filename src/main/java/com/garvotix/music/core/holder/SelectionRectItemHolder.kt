/*
 * Binds one selection to a slider page with cover, title, description, play button and download
 * status, and keeps the button and status in step with shared player and download state. Cover and
 * item sizes are measured from an off-screen inflation of the same layout and kept in companion
 * fields that every instance reads. While the item view is attached to a window, the holder
 * observes player state and the current list and listens for download broadcasts. Detaching
 * removes all three. Each incoming change is recorded in a field and then re-rendered.
 */
package com.garvotix.music.core.holder

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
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

class SelectionRectItemHolder(parent: ViewGroup) : BaseSelectionHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_rect_page, parent, false)), KoinComponent {

    companion object {

        /**
         * These getters return 0 until measureItemIfNeed has stored a measurement.
         */
        fun getCoverWidth(): Int = coverWidth
        fun getCoverHeight(): Int = coverHeight
        fun getItemHeight(): Int = itemHeight

        private var coverWidth: Int = 0
        private var coverHeight: Int = 0
        private var itemHeight: Int = 0

        /**
         * Runs only while both cover dimensions are zero, so later holders reuse the first result.
         * If that measurement gives zero for both, the next call measures again.
         */
        fun measureItemIfNeed(context: Context) {
            if (coverHeight == 0 && coverWidth == 0) {
                val root = RelativeLayout(context)
                // The light theme wrapper lets the layout resolve its themed attributes outside
                // any activity.
                val view = LayoutInflater.from(ContextThemeWrapper(context, R.style.AppTheme_Light)).inflate(R.layout.item_catalog_slider_rect_page, root, false)

                // The width is fixed to the full screen width and the height is unbounded, so the
                // layout takes its natural height. For example, on a 1080 px wide screen the page
                // is measured 1080 px wide and as tall as its content needs.
                view.measure(View.MeasureSpec.makeMeasureSpec(context.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val cover = view.findViewById<ImageView>(R.id.cover)
                coverWidth = cover.measuredWidth
                coverHeight = cover.measuredHeight

                itemHeight = view.measuredHeight
            }
        }
    }

    private val navigation: Navigation by inject()
    private val prefs: Prefs by inject()
    private val playerController: PlayerController by inject()
    private val bm: LocalBroadcastManager by inject()

    private val coverImageView: SimpleDraweeView = itemView.findViewById(R.id.cover)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val subtitleFirstTextView: TextView = itemView.findViewById(R.id.subtitle)
    private val playImageView: ImageView = itemView.findViewById(R.id.play_button)
    private val playProgress: ProgressBar = itemView.findViewById(R.id.player_preparing_progress)
    internal val downloadStatusImage: ImageView = itemView.findViewById(R.id.download_status)

    /**
     * Holds the id of the selection the player's current list refers to, or 0 when that list is
     * not a selection.
     */
    internal var currentPlayingSelectionId: Int = 0
        private set
    internal var currentPlayerState: PlayerState = PlayerState.IDLE
        private set
    internal var downloadState: DownloadState = DownloadState.UNDEFINED

    /**
     * observeForever has no lifecycle owner, so removing the observers on detach is what stops
     * callbacks into a view that is off screen.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(p0: View?) {
            subscribe()
        }

        override fun onViewDetachedFromWindow(p0: View?) {
            unsubscribe()
        }
    }

    init {
        // Sizes must be known before updateData passes coverWidth and coverHeight to ImageManager.
        measureItemIfNeed(parent.context)

        itemView.addOnAttachStateChangeListener(onAttachStateChangeListener)
    }

    override fun updateData() {

        // Nothing is rebound when no selection is set.
        selection?.let { selection ->

            val cover = selection.extraLargeCover ?: selection.cover
            ImageManager.setImage(cover, coverImageView, coverWidth, coverHeight, ResizeType.crop, R.drawable.stub_selection_cover_wide, true, false, prefs.isOffline())

            titleTextView.text = selection.title
            subtitleFirstTextView.text = selection.description ?: ""

            playImageView.setOnClickListener {

                // The spinner appears only when playback is allowed, but playSelection is
                // requested either way.
                if (Auth.isAllowPlay()) {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }

                navigation.playSelection(selection.id)
            }
            itemView.setOnClickListener {
                navigation.showSelection(selection)
            }

            updateIsPlaying()

            // Resetting the state keeps a download state from a previously bound selection from
            // showing before a broadcast for this one arrives.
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

    private fun updateIsPlaying() {

        val selectionId = currentPlayingSelectionId
        // The player state picks the icon only for the bound selection. For example, with
        // currentPlayingSelectionId 0 and a selection id of 5, the else branch shows the plain
        // play icon and hides the spinner.
        if (selectionId == selection?.id) {

            when (currentPlayerState) {
                PlayerState.LOADING -> {
                    playImageView.setImageResource(R.drawable.ic_white_circle)
                    playProgress.visibility = View.VISIBLE
                }
                PlayerState.PLAYING -> {
                    playImageView.setImageResource(R.drawable.ic_now_playing_40)
                    (playImageView.drawable as AnimationDrawable).start()
                    playProgress.visibility = View.GONE
                }
                PlayerState.PAUSED -> {
                    playImageView.setImageResource(R.drawable.ic_play_40)
                    playProgress.visibility = View.GONE
                }
                PlayerState.IDLE -> {
                    playImageView.setImageResource(R.drawable.ic_play_40)
                    playProgress.visibility = View.GONE
                }
                else -> { }
            }
        } else {
            playImageView.setImageResource(R.drawable.ic_play_40)
            playProgress.visibility = View.GONE
        }
    }

    internal fun updateDownload() {
        // Each call launches a fresh coroutine on the main dispatcher, running a closure that is
        // given this holder.
        CoroutineScope(Dispatchers.Main).launch(block = SelectionRectItemHolderUpdateDownloadClosure(this))
    }

    private val playerStateObserver = Observer<PlayerState> {
        currentPlayerState = it
        updateIsPlaying()
    }

    private val currentListInfoObserver = Observer<ListInfo> {
        // A null list, or a list of any other type, clears the playing id, so this item shows as
        // not playing.
        if (it != null && it.type == ListInfo.Type.SELECTION) {
            currentPlayingSelectionId = it.id
        } else {
            currentPlayingSelectionId = 0
        }
        updateIsPlaying()
    }

    // Download receiver
    private val downloadReceiver = object : DownloadIntentReceiveHelper(4) {

        // Reports 0 when no selection is bound.
        override val contentId: Int get() = selection?.id ?: 0

        // The progress value is not used here. Only the new state is stored, and then the download
        // status is redrawn.
        override fun updateState(state: DownloadState, progress: Int) {
            downloadState = state
            updateDownload()
        }
    }
}
