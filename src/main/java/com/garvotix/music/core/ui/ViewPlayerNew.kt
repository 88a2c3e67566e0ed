/*
 * Shows a music player as one animated view with three MotionLayout states: a small mini-player, a
 * full player ("large_base") and an open queue ("tracklist"). The host gives it data through
 * updateData, setProgress, setIsPlaying and the other setters, and reacts to user actions through
 * the nullable callback properties. A single playlist list is shared by the queue adapter and the
 * cover carousel adapter. Queue drags and swipes are applied to that list, to the player
 * controller's order controller and to its media sources, so all of them stay in step. Touches are
 * routed partly by onInterceptTouchEvent and partly by a touch listener on the inner layout.
 * Download state arrives by local broadcast while the view is attached to a window.
 */
package com.garvotix.music.core.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.ImageViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.PlayerTracklistAdapter
import com.garvotix.music.core.adapter.SelectArtistAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.analytics.PerformanceMeasurer
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.PlayerTracklistHolder
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerProgress
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerShuffle
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.DownloadIntentReceiveHelper
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Locale
import com.garvotix.music.core.util.Navigation
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.exoplayer2.C
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import pro.userx.UserX

/**
 * Implements the tracklist holder's drag listener so a queue row can start a drag through
 * onDragStarted. Long-press dragging is turned off in itemTouchHelper, so onDragStarted is the
 * only way a drag begins.
 */
class ViewPlayerNew @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MotionLayout(context, attrs, defStyleAttr), KoinComponent, PlayerTracklistHolder.DragListener {
    var menuClicked: (() -> Unit)? = null
    var backClicked: (() -> Unit)? = null
    var forwardClicked: (() -> Unit)? = null
    /**
     * Called with true from the small play button and the small progress bar, and with false from
     * the large play button and the large progress bar.
     */
    var playPauseClicked: ((isByUser: Boolean) -> Unit)? = null
    /**
     * Receives the seek bar's progress value when the user lifts their finger, on the same scale
     * that setProgress writes into the bar.
     */
    var seekListener: ((position: Int) -> Unit)? = null
    var trackClicked: ((track: Track) -> Unit)? = null
    var stationClicked: ((station: Station) -> Unit)? = null
    /**
     * Called when the user settles the carousel on a cover other than the current one. It passes
     * the new adapter position and the inner layout's current state id.
     */
    var positionClicked: ((position: Int, state: Int) -> Unit)? = null
    var repeatClicked: (() -> Unit)? = null
    var shuffleClicked: (() -> Unit)? = null
    var downloadClicked: (() -> Unit)? = null
    var likeClicked: (() -> Unit)? = null
    var showLyricsClicked: (() -> Unit)? = null
    var downloadAllClicked: (() -> Unit)? = null
    var playerMinified: (() -> Unit)? = null
    /**
     * Receives how far the player is toward the large state, from 0 to 1. On a large-to-small
     * transition the value is inverted, so 1 always means fully large.
     */
    var hideNavigationCallback: ((progress: Float) -> Unit)? = null

    /**
     * The inner layout is inflated without attaching and is added in init, so the findViewById
     * calls on this view reach its children. Every state check and transition call goes through
     * this inner layout, not through the outer MotionLayout.
     */
    private val motionLayout: MotionLayout = LayoutInflater.from(context)
        .inflate(R.layout.view_player_new, this, false) as MotionLayout

    companion object {
        /**
         * Sent through the local broadcast manager at the start of every transition.
         */
        const val ACTION_TRANSITION_STARTED = "ACTION_TRANSITION_STARTED"
        /**
         * Sent only when a transition completes in the small state.
         */
        const val ACTION_TRANSITION_COMPLETED = "ACTION_TRANSITION_COMPLETED"
    }

    private val bm: LocalBroadcastManager by inject()
    private val nav: Navigation by inject()
    private val prefs: Prefs by inject()
    private val playerController: PlayerController by inject()

    /**
     * Cover size in pixels for 300dp. It is used both for loading covers and for the
     * dominant-colour requests.
     */
    val playableCoverSize = Dimens.dpToPx(context, 300)

    /**
     * Passed to the queue adapter at construction and read directly by ImagesAdapter. updateData
     * clears and refills this same instance instead of assigning a new list, so both adapters keep
     * reading current data.
     */
    private var playlist: MutableList<IPlayable> = mutableListOf()
    private val imagesAdapter = ImagesAdapter()
    private var tracklistAdapter = PlayerTracklistAdapter(playlist, this)

    /**
     * UNDEFINED makes updateDownload look up the real state for the current track before drawing
     * the download icon.
     */
    private var downloadState: DownloadState = DownloadState.UNDEFINED
    private var currentPlayable: IPlayable? = null

    /**
     * Filters broadcasts by contentId, which is the current track's id_int, or 0 when the current
     * item is not a Track. Each update stores the state and redraws the icon for the current item.
     */
    private val downloadReceiver = object : DownloadIntentReceiveHelper(1) {
        override val contentId: Int get() = (currentPlayable as? Track)?.id_int ?: 0
        override fun updateState(state: DownloadState, progress: Int) {
            this@ViewPlayerNew.downloadState = state
            updateDownload(this@ViewPlayerNew.currentPlayable)
        }
    }

    // Drag up/down reorders the queue, swipe left removes an item from it
    private val itemTouchHelper =
        ItemTouchHelper(
            object :
                ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
                // Dragging starts only from onDragStarted, for example from a handle in the row,
                // never from a long press.
                override fun isLongPressDragEnabled(): Boolean {
                    return false
                }

                // Applies the same from/to move to the queue adapter, the order controller, the
                // player's media sources and the carousel, in that order, so all four keep the
                // same indexing. Returning true tells ItemTouchHelper the move was accepted, so it
                // keeps reporting moves while the drag continues.
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    val fromPos = viewHolder.adapterPosition
                    val toPos = target.adapterPosition
                    tracklistAdapter.onItemMove(fromPos, toPos)
                    playerController.orderController.onItemMove(fromPos, toPos)
                    playerController.moveMediaSource(fromPos, toPos)
                    imagesAdapter.notifyItemMoved(fromPos, toPos)
                    return true
                }

                // Only a left swipe is enabled. The swiped position is removed from the queue
                // adapter, the media sources, the carousel and the order controller.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                    val position = viewHolder.adapterPosition
                    tracklistAdapter.onItemRemoved(position)
                    playerController.removeMediaSource(position)
                    imagesAdapter.notifyItemRemoved(position)
                    playerController.orderController.onItemRemoved(position)
                }

                // Runs once a drag or swipe ends. It saves the reordered list, then reloads the
                // direct list and the current item through updateData. It then jumps the carousel
                // to the current item so the big cover matches the edited queue. If the order
                // controller has no current item, nothing is reloaded.
                override fun clearView(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ) {
                    super.clearView(recyclerView, viewHolder)
                    playerController.orderController.savePlaylistAndUpdateCurrentList()
                    playerController.orderController.currentPlayable().value?.let {
                        updateData(playerController.orderController.getDirectList(), it)
                        val index = playlist.indexOf(it)
                        if (index != -1) findViewById<DiscreteScrollView>(R.id.player_large_carousel).scrollToPosition(
                            index
                        )
                    }
                }

                // Both paints are created once and reused on every draw. The text size is in
                // pixels.
                private val rectPaint = Paint()
                private val textPaint = Paint().apply {
                    color = Color.WHITE
                    textSize = 30f
                }

                // dX is negative on a left swipe. The row fades as it moves: with a row width of
                // 1000 and dX of -250, alpha is 1 - 250/1000 = 0.75. The rectangle fills the strip
                // uncovered to the row's right, from x 750 to 1750, and the label starts 50 px in,
                // at x 800.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {

                    // The gradient runs from the tint colour to colour int 0, which is fully
                    // transparent. Its ends are based on this player's width, while the rectangle
                    // below uses the row's width.
                    rectPaint.setShader(
                        LinearGradient(
                            this@ViewPlayerNew.width.toFloat() + dX,
                            viewHolder.itemView.y,
                            this@ViewPlayerNew.width.toFloat() * 2 + dX,
                            viewHolder.itemView.y,
                            ContextCompat.getColor(context, R.color.tinting_color),
                            0,
                            Shader.TileMode.CLAMP
                        )
                    )

                    val width = viewHolder.itemView.width.toFloat()
                    val alpha = 1.0f - Math.abs(dX) / width
                    viewHolder.itemView.alpha = alpha
                    viewHolder.itemView.translationX = dX
                    val middleH = viewHolder.itemView.y + viewHolder.itemView.height / 2
                    c.drawRect(
                        width + dX, viewHolder.itemView.y,
                        width * 2 + dX, viewHolder.itemView.y + viewHolder.itemView.height,
                        rectPaint
                    )
                    c.drawText(
                        context.getString(R.string.player_remove_from_queue),
                        width + dX + 50,
                        middleH, textPaint
                    )

                    // The default drawing is still called after the custom background, so the row
                    // itself is drawn at the same offset.
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                }
            })

    init {
        // The inner layout must be added first, because every findViewById below looks up children
        // that live inside it.
        addView(motionLayout)

        tracklistAdapter.setHasStableIds(true)
        // The seek bar drawable is chosen from the theme preference; any value other than "light"
        // gets the dark drawable.
        if (prefs.theme == "light") findViewById<SeekBar>(R.id.player_large_seekbar).progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.player_seekbar_light, null)
        else findViewById<SeekBar>(R.id.player_large_seekbar).progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.player_seekbar_dark, null)
        findViewById<ProgressBar>(R.id.player_small_progress).progressDrawable =
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.player_small_progress_color_accent,
                null
            )

        // Both views are brought to the top of the drawing order so they stay visible above the
        // views around them.
        findViewById<ProgressBar>(R.id.player_small_progress).bringToFront()
        findViewById<ImageView>(R.id.player_up_down).bringToFront()
        findViewById<ImageView>(R.id.player_small_play).setOnClickListener {
            // Acts only when the button is fully opaque, so taps while it is faded during a
            // transition are ignored.
            if (findViewById<ImageView>(R.id.player_small_play).alpha == 1f) {
                playPauseClicked?.invoke(true)
            }
        }
        findViewById<ImageView>(R.id.player_large_play).setOnClickListener {
            // The large play button responds only when the full player is at rest in large_base.
            if (motionLayout.currentState == R.id.large_base) {
                playPauseClicked?.invoke(false)
            }
        }
        // A tap on the small loading spinner is handled like a tap on the small play button,
        // including the opacity check.
        findViewById<ProgressBar>(R.id.player_small_progressbar).setOnClickListener {
            if (findViewById<ImageView>(R.id.player_small_play).alpha == 1f) {
                playPauseClicked?.invoke(true)
            }
        }
        // No state check here, unlike the large play button.
        findViewById<ProgressBar>(R.id.player_large_progressbar).setOnClickListener {
            playPauseClicked?.invoke(false)
        }
        findViewById<ImageView>(R.id.player_large_back).setOnClickListener { backClicked?.invoke() }
        findViewById<ImageView>(R.id.player_large_forward).setOnClickListener {
            forwardClicked?.invoke()
        }
        findViewById<ImageView>(R.id.player_large_like)
            .setOnClickListener { likeClicked?.invoke() }
        findViewById<ImageView>(R.id.player_large_download)
            .setOnClickListener {
                // Taps are ignored once the track is fully downloaded, so downloadClicked never
                // fires in that state.
                if (downloadState != DownloadState.OFFLINE_READY)
                    downloadClicked?.invoke()
            }
        findViewById<ImageView>(R.id.player_large_btn_tracklist_repeat)
            .setOnClickListener { repeatClicked?.invoke() }
        findViewById<ImageView>(R.id.player_large_btn_tracklist_shuffle)
            .setOnClickListener { shuffleClicked?.invoke() }
        findViewById<ImageView>(R.id.player_large_btn_menu).setOnClickListener {
            if (motionLayout.currentState == R.id.large_base) menuClicked?.invoke()
        }
        // Returning true consumes the touch, so the seek bar reacts only while the inner layout is
        // at rest (progress exactly 0 or 1) and in large_base.
        findViewById<SeekBar>(R.id.player_large_seekbar).setOnTouchListener { _, _ ->
            (motionLayout.progress != 0.0f && motionLayout.progress != 1.0f) || motionLayout.currentState != R.id.large_base
        }
        findViewById<SeekBar>(R.id.player_large_seekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                // Seeks are reported only when tracking stops, so dragging the thumb sends one
                // seek instead of one per step.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seekListener?.invoke(seekBar.progress)
                }
            })
        findViewById<ImageView>(R.id.player_up_down).setOnClickListener {
            // The tracklist state has no branch, so the button does nothing while the queue is
            // open.
            when (motionLayout.currentState) {
                R.id.small -> toLarge()
                R.id.large_base -> {
                    collapse()
                    Analytics.Player.playerMinimizedButton()
                }
            }
        }
        // Selected so a marquee ellipsize set in the layout can scroll the playlist name.
        findViewById<TextView>(R.id.player_large_playlistname).isSelected = true
        motionLayout.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionStarted(
                motionLayout: MotionLayout?,
                startId: Int,
                endId: Int
            ) {
                bm.sendBroadcast(Intent(ACTION_TRANSITION_STARTED))
                // When the small-to-large transition starts, the bars are set to the small-player
                // colours. The cover colour is applied only once large_base is reached.
                if (endId == R.id.large_base && startId == R.id.small) setBarColors(
                    context,
                    true
                )

            }

            override fun onTransitionChange(
                motionLayout: MotionLayout?,
                startId: Int,
                endId: Int,
                progress: Float
            ) {
                if (startId == R.id.small && endId == R.id.large_base)
                    hideNavigationCallback?.invoke(progress)
                else if (endId == R.id.small && startId == R.id.large_base)
                    hideNavigationCallback?.invoke(1f - progress)
                // The tracklist button shows a cross past the midpoint of the large-to-queue
                // transition and the tracklist icon before it. At exactly 0.5 the icon is left
                // unchanged.
                if (startId == R.id.large_base && endId == R.id.tracklist && progress > .5f) {
                    findViewById<ImageView>(R.id.player_large_btn_to_tracklist).setImageDrawable(
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.ic_cross_white,
                            context.theme
                        )
                    )
                } else if (startId == R.id.large_base && endId == R.id.tracklist && progress < .5f) {
                    findViewById<ImageView>(R.id.player_large_btn_to_tracklist).setImageDrawable(
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.ic_tracklist_20dp,
                            context.theme
                        )
                    )
                }
            }

            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                when (currentId) {
                    // On reaching the full player, the bars take the current item's dark dominant
                    // cover colour. If that colour is null, setBarColors changes nothing.
                    R.id.large_base -> {
                        findViewById<ImageView>(R.id.player_large_btn_to_tracklist).bringToFront()
                        UserX.addScreenName(this@ViewPlayerNew, "ViewPlayer.largePlayer")
                        Analytics.Player.playerOpened()
                        setBarColors(context, false, currentPlayable?.darkDominantCoverColor)
                    }

                    // On reaching the small state the host is told, the completion broadcast is
                    // sent, the small cover is made visible and the bars return to theme colours.
                    R.id.small -> {
                        playerMinified?.invoke()
                        bm.sendBroadcast(Intent(ACTION_TRANSITION_COMPLETED))
                        findViewById<ImageView>(R.id.player_small_play).bringToFront()
                        findViewById<SimpleDraweeView>(R.id.player_small_cover).visibility = VISIBLE
                        setBarColors(context, true)
                    }

                    R.id.tracklist -> {
                        findViewById<ImageView>(R.id.player_large_btn_to_tracklist).bringToFront()
                        findViewById<TextView>(R.id.player_large_playlistname).bringToFront()
                        findViewById<RecyclerView>(R.id.tracklist_recycler).let {
                            // The target is the current item's index in the shared playlist. When
                            // the item is not in the list the index is -1 and no scroll starts.
                            smoothScroller.targetPosition =
                                playlist.indexOf(currentPlayable)
                            if (smoothScroller.targetPosition != -1)
                                (it.layoutManager as LinearLayoutManager?)?.startSmoothScroll(
                                smoothScroller
                            )
                        }

                    }
                }
            }

            override fun onTransitionTrigger(
                motionLayout: MotionLayout?,
                triggerId: Int,
                positive: Boolean,
                progress: Float
            ) {
            }
        })
        findViewById<ImageView>(R.id.player_large_btn_to_tracklist).setOnClickListener {
            // This listener only logs analytics; the state change itself is not started here.
            when (motionLayout.currentState) {
                R.id.large_base -> Analytics.Player.playerQueueOpenButton()
                R.id.tracklist -> Analytics.Player.playerQueueMinimizeButton()
            }
        }
        findViewById<DiscreteScrollView>(R.id.player_large_carousel).run {
            adapter = imagesAdapter
            // Covers beside the centred one are drawn at 0.866 of full size, scaled around their
            // centre.
            setItemTransformer(
                ScaleTransformer.Builder()
                    .setMaxScale(1.0f)
                    .setMinScale(0.866f)
                    .setPivotX(Pivot.X.CENTER)
                    .setPivotY(Pivot.Y.CENTER)
                    .build()
            )
            addOnItemChangedListener { _: RecyclerView.ViewHolder?, adapterPosition: Int ->
                if (adapterPosition == playlist.indexOf(currentPlayable)) return@addOnItemChangedListener
                if (carouselIsUpdatingByPlayable) return@addOnItemChangedListener
                positionClicked?.invoke(adapterPosition, motionLayout.currentState)
            }
        }

        findViewById<TextView>(R.id.player_large_people).setOnClickListener {
            // Only a Track opens the artist view; tapping the artist text for a Station does
            // nothing.
            val herper = currentPlayable
            if (herper is Track) nav.showArtistFromPlayer(herper.peoples)
        }
        findViewById<RecyclerView>(R.id.tracklist_recycler).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = tracklistAdapter
            tracklistAdapter.notifyDataSetChanged()
        }

        // While the inner layout is mid-transition, carousel touches are consumed outright. At
        // rest, the small-container transition is switched off from ACTION_DOWN to ACTION_UP so a
        // horizontal swipe scrolls covers instead of driving that transition. Returning false lets
        // the carousel handle the event normally.
        findViewById<DiscreteScrollView>(R.id.player_large_carousel).setOnTouchListener { _, event ->
            if (motionLayout.progress > 0f && motionLayout.progress < 1f) return@setOnTouchListener true
            if (event.action == MotionEvent.ACTION_DOWN)
                motionLayout.getTransition(R.id.transition_small_container_base)
                    .setEnable(false)
            if (event.action == MotionEvent.ACTION_UP)
                motionLayout.getTransition(R.id.transition_small_container_base)
                    .setEnable(true)
            false
        }

        motionLayout.setOnTouchListener { _, ev ->
            if (motionLayout.progress == 0.0f || motionLayout.progress == 1.0f) {
                if (touchEventInsideTargetView(
                        findViewById(R.id.player_large_carousel),
                        ev
                    ) && motionLayout.currentState == R.id.large_base
                ) {
                    findViewById<DiscreteScrollView>(R.id.player_large_carousel).onTouchEvent(ev)
                    return@setOnTouchListener true
                } else if (touchEventInsideClickableElements(ev)) {
                    return@setOnTouchListener true
                }
            }
            false
        }
        findViewById<Button>(R.id.tracklist_download_all).setOnClickListener {
            downloadAllClicked?.invoke()
        }

        findViewById<Button>(R.id.tracklist_shuffle).setOnClickListener {
            shuffleClicked?.invoke()
            // The scroll uses the current item's index in the playlist at the moment of the click.
            // If the item is missing, shuffle is still requested but no scroll happens.
            val index = playlist.indexOfFirst { it == currentPlayable }
            if (index == -1) return@setOnClickListener
            findViewById<RecyclerView>(R.id.tracklist_recycler).run {
                (this.layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(
            index,
                    0
                )
            }
        }
        // Attached after the queue recycler has its adapter and layout manager.
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.tracklist_recycler))
    }

    /**
     * Intercepts every touch when the inner layout is at rest and the touch lands outside the
     * large container. In the tracklist state, a touch inside the tracklist container also counts
     * as inside. Intercepted events go to this view instead of its children; otherwise
     * MotionLayout's own interception decides. checkBottomContainerClicked runs on every event
     * first, whatever this method returns.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val progress = motionLayout.progress > 0 && motionLayout.progress < 1
        var largeContainer = false
        if (!touchEventInsideTargetView(findViewById(R.id.player_large_container), ev)) {
            largeContainer = motionLayout.currentState == R.id.tracklist &&
                    touchEventInsideTargetView(findViewById(R.id.player_tracklist_container), ev)
        } else largeContainer = true
        checkBottomContainerClicked(ev)
        return if (!progress && !largeContainer) {
            true
        } else {
            super.onInterceptTouchEvent(ev)
        }

    }

    /**
     * On ACTION_UP inside the small container, but not on its play button or the up/down arrow,
     * the player opens to large. The ev!! assertion makes a null event throw.
     */
    private fun checkBottomContainerClicked(ev: MotionEvent?) {
        if (ev!!.action == MotionEvent.ACTION_UP) {
            if (touchEventInsideTargetView(findViewById(R.id.player_small_container), ev)
                && !touchEventInsideTargetView(findViewById(R.id.player_small_play), ev)
                && !touchEventInsideTargetView(findViewById(R.id.player_up_down), ev)
            ) {
                toLarge()
            }
        }
    }

    /**
     * Only DOWN and UP events are considered. The first control whose bounds contain the point
     * gets the event through onTouchEvent, so a DOWN/UP pair delivered this way can fire that
     * control's click listener. The small play button is matched only in the small state.
     */
    private fun touchEventInsideClickableElements(ev: MotionEvent?): Boolean {
        if (ev!!.action != MotionEvent.ACTION_UP && ev.action != MotionEvent.ACTION_DOWN) return false
        when {
            touchEventInsideTargetView(
                findViewById(R.id.player_up_down),
                ev
            ) -> {
                findViewById<ImageView>(R.id.player_up_down).onTouchEvent(ev)
            }
            touchEventInsideTargetView(
                findViewById(R.id.player_small_play),
                ev
            ) && motionLayout.currentState == R.id.small -> {
                findViewById<ImageView>(R.id.player_small_play).onTouchEvent(ev)
            }
            touchEventInsideTargetView(
                findViewById(R.id.player_large_btn_tracklist_shuffle),
                ev
            ) -> {
                findViewById<ImageView>(R.id.player_large_btn_tracklist_shuffle).onTouchEvent(ev)
            }
            touchEventInsideTargetView(
                findViewById(R.id.player_large_btn_tracklist_repeat),
                ev
            ) -> {
                findViewById<ImageView>(R.id.player_large_btn_tracklist_repeat).onTouchEvent(ev)
            }
            else -> return false
        }
        return true
    }

    /**
     * Compares the event's coordinates with the view's left/top/right/bottom, which are in its
     * parent's coordinates. It matches correctly only where those spaces line up. Edges are
     * excluded because the comparisons are strict.
     */
    private fun touchEventInsideTargetView(v: View, ev: MotionEvent): Boolean {
        return ev.x > v.left && ev.x < v.right && ev.y > v.top && ev.y < v.bottom
    }

    /**
     * Returns whether a transition to small was started, which happens only from large_base.
     */
    fun collapse(): Boolean {
        if (motionLayout.currentState == R.id.large_base) {
            motionLayout.transitionToState(R.id.small)
            return true
        }
        return false
    }

    /**
     * Moves to large_base from any other state, the tracklist included. It returns false when
     * already in large_base.
     */
    fun toLarge(): Boolean {
        if (motionLayout.currentState != R.id.large_base) {
            motionLayout.transitionToState(R.id.large_base)

            return true
        }
        return false
    }

    /**
     * Returns true when the back press was used to change state. In the small state it returns
     * false so the caller can handle the press.
     */
    fun handleBackButton(): Boolean {
        return when (motionLayout.currentState) {
            R.id.large_base -> collapse()
            R.id.tracklist -> toLarge()
            else -> false
        }
    }

    /**
     * Works because the queue adapter has stable ids set in init and its ids match song ids. If
     * the row's holder is not found, for example because it is scrolled off screen, no drag
     * starts.
     */
    override fun onDragStarted(songId: Int) {
        findViewById<RecyclerView>(R.id.tracklist_recycler).findViewHolderForItemId(songId.toLong())
            ?.let { itemTouchHelper.startDrag(it) }
    }

    /**
     * One dialog instance is reused for every artist selection, so hideArtistDialog can dismiss
     * whichever one is showing.
     */
    private val selectArtistDialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
    /**
     * Its targetPosition is set before each smooth scroll of the queue when the tracklist state is
     * reached.
     */
    private val smoothScroller: RecyclerView.SmoothScroller = ViewPlayerNewSmoothScrollerClosure(context, context)

    override fun onAttachedToWindow() {
        // The download receiver is subscribed only while the view is attached; it is paired with
        // the unsubscribe in onDetachedFromWindow.
        downloadReceiver.subscribe(bm)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        downloadReceiver.unsubscribe(bm)
        super.onDetachedFromWindow()
    }

    /**
     * UNDEFINED is resolved in a coroutine: a local file gives OFFLINE_READY, a download record in
     * the DB gives OFFLINE_LOADING, and anything else gives ONLINE_ONLY. The method then calls
     * itself once to draw that state. For a non-Track the coroutine returns early, so the state
     * stays UNDEFINED and the icon is left unchanged.
     */
    fun updateDownload(playable: IPlayable?) {
        when (downloadState) {
            DownloadState.UNDEFINED -> {
                CoroutineScope(Dispatchers.Main).launch {
                    if (playable !is Track) return@launch
                    if (playable.findLocalFile() != null) downloadState =
                        DownloadState.OFFLINE_READY
                    else if (DB.instance().hasDownload(
                            1,
                            playable.id
                        )
                    ) downloadState =
                        DownloadState.OFFLINE_LOADING
                    else downloadState =
                        DownloadState.ONLINE_ONLY
                    updateDownload(playable)
                }
            }
            DownloadState.ONLINE_ONLY -> {
                findViewById<ImageView>(R.id.player_large_download).visibility = VISIBLE
                findViewById<ImageView>(R.id.player_large_download)
                    .setImageResource(R.drawable.ic_download_20dp)
                findViewById<ProgressBar>(R.id.player_large_download_progress).visibility = GONE
            }
            DownloadState.OFFLINE_LOADING -> {
                // During download the icon is INVISIBLE rather than GONE, so it keeps its space
                // while the progress spinner shows.
                findViewById<ImageView>(R.id.player_large_download).visibility = INVISIBLE
                findViewById<ProgressBar>(R.id.player_large_download_progress).visibility = VISIBLE
            }
            DownloadState.OFFLINE_READY -> {
                findViewById<ImageView>(R.id.player_large_download).visibility = VISIBLE
                findViewById<ImageView>(R.id.player_large_download)
                    .setImageResource(R.drawable.ic_downloaded_20dp)
                findViewById<ProgressBar>(R.id.player_large_download_progress).visibility = GONE
            }
            // REMOVING draws exactly the same way as ONLINE_ONLY.
            DownloadState.REMOVING -> {
                findViewById<ImageView>(R.id.player_large_download).visibility = VISIBLE
                findViewById<ImageView>(R.id.player_large_download)
                    .setImageResource(R.drawable.ic_download_20dp)
                findViewById<ProgressBar>(R.id.player_large_download_progress).visibility = GONE
            }
        }
    }

    fun updateData(list: List<IPlayable>, playable: IPlayable) {
        // All comparisons use the old playlist and current item, so they must be computed before
        // the list is refilled. Example: old list [A,B,C] with B current, new list [B,A,C] with B
        // current. Then isNewList is true, isNewPlayable is false, oldIndex is 1 and newIndex is
        // 0, so carouselUpdate is true.
        val oldIndex = playlist.indexOf(currentPlayable)
        val newIndex = list.indexOf(playable)
        val isNewList = list != playlist
        val isNewPlayable = playable != currentPlayable
        val carouselUpdate = !isNewPlayable && newIndex != oldIndex && newIndex != -1
        // The shared list is refilled in place so both adapters see the new contents.
        playlist.clear()
        playlist.addAll(list)
        currentPlayable = playable
        // List equality is structural, so an identical list in a new object does not count as new
        // and skips the adapter refresh.
        if (isNewList) {
            tracklistAdapter.setList(playlist)
            tracklistAdapter.notifyDataSetChanged()
            val index = playlist.indexOfFirst { it == currentPlayable }
            if (index != -1) {
                findViewById<RecyclerView>(R.id.tracklist_recycler)?.run {
                    (this.layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(
                        index,
                        0
                    )
                }
            }
            imagesAdapter.notifyDataSetChanged()

            // Track or station controls are chosen from the type of the first item only.
            if (playlist[0] is Track) setupTrackMode() else setupStationMode()

            // If the same item moved to a new index, the carousel jumps there with the flag set,
            // so its item-changed listener does not report a user choice.
            if (!isNewPlayable && newIndex != oldIndex) {
                carouselIsUpdatingByPlayable = true
                findViewById<DiscreteScrollView>(R.id.player_large_carousel).scrollToPosition(
                    newIndex
                )
                carouselIsUpdatingByPlayable = false
            }
        }
        // For a new current item, the carousel animates to it and falls back to an instant jump if
        // the smooth scroll throws. The download state is then reset to UNDEFINED so it is looked
        // up again for the new track.
        if (isNewPlayable) {
            carouselIsUpdatingByPlayable = true
            try {
                findViewById<DiscreteScrollView>(R.id.player_large_carousel).smoothScrollToPosition(
                    newIndex
                )
            } catch (e: Exception) {
                e.printStackTrace()
                findViewById<DiscreteScrollView>(R.id.player_large_carousel).scrollToPosition(
                    newIndex
                )
            }
            carouselIsUpdatingByPlayable = false
            updateCurrentInfo(playable)
            downloadState = DownloadState.UNDEFINED
            updateDownload(playable)
        }
        // Refreshes titles and colours when only the current item's position changed, as in the
        // [B,A,C] example.
        if (carouselUpdate) updateCurrentInfo(playable)
    }
    /**
     * True only around programmatic carousel scrolls in updateData, so the item-changed listener
     * can ignore them.
     */
    private var carouselIsUpdatingByPlayable: Boolean = false

    fun updatePlaylistInfo(listInfo: ListInfo) {
        // Radio lists get a fixed title. Other lists use the name for the current locale, or an
        // empty string when that locale has no name.
        findViewById<TextView>(R.id.player_large_playlistname).text =
            if (listInfo.type == ListInfo.Type.RADIO) context.getString(R.string.catalog_title_radio)
            else listInfo.names[Locale.getCurrent()] ?: ""
    }

    /**
     * Does nothing unless the context is an Activity. For the small player the bars follow the
     * theme. In the light theme, API 27 and up colour both bars with the background; API 23 to 26
     * colour only the status bar with it; older versions use the dark primary for both. For the
     * large player a non-null cover colour is applied to both bars; null leaves them unchanged.
     */
    private fun setBarColors(context: Context, isPlayerSmall: Boolean, playableColor: Int? = null) {
        if (context !is Activity) return
        if (isPlayerSmall) {
            if (prefs.theme == "light") {
                val colorLight = ContextCompat.getColor(context, R.color.light_colorPrimaryDark)
                val uiColor = ContextCompat.getColor(context, R.color.light_background)
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 -> {
                        context.window.navigationBarColor = uiColor
                        context.window.statusBarColor = uiColor
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                        context.window.statusBarColor = uiColor
                        context.window.navigationBarColor = colorLight
                    }
                    else -> {
                        context.window.statusBarColor = colorLight
                        context.window.navigationBarColor = colorLight
                    }
                }
            } else {
                val backgroundColor = ContextCompat.getColor(context, R.color.dark_background)
                context.window.navigationBarColor = backgroundColor
                context.window.statusBarColor = backgroundColor
            }
        } else if (playableColor != null) {
            val uiColor = playableColor
            context.window.navigationBarColor = uiColor
            context.window.statusBarColor = uiColor
        }
    }

    /**
     * Loads the cover only into the small cover view; the large covers come from the carousel
     * adapter. Track and Station fill the same text views differently, and any other type leaves
     * the texts unchanged. The colour callback then tints the containers, the shuffle button
     * background and the bars.
     */
    private fun updateCurrentInfo(currentPlayable: IPlayable) {
        ImageManager.setImage(
            currentPlayable.cover,
            findViewById<SimpleDraweeView>(R.id.player_small_cover),
            playableCoverSize, playableCoverSize, ResizeType.resize,
            R.drawable.stub_track_cover, onlyCache = prefs.isOffline
        )
        if (currentPlayable is Track) {
            findViewById<TextView>(R.id.player_large_people).text = currentPlayable.getPeoplesAsString()
            findViewById<TextView>(R.id.player_small_people).text = currentPlayable.getPeoplesAsString()
            findViewById<TextView>(R.id.player_large_track).text = currentPlayable.name
            findViewById<TextView>(R.id.player_small_track).text = currentPlayable.name
            findViewById<TextView>(R.id.player_large_genre).text = currentPlayable.genresAsString
        }
        if (currentPlayable is Station) {
            findViewById<TextView>(R.id.player_large_people).text = null
            findViewById<TextView>(R.id.player_small_people).text =
                context.getString(R.string.catalog_title_radio)
            findViewById<TextView>(R.id.player_large_track).text = currentPlayable.title
            findViewById<TextView>(R.id.player_small_track).text = currentPlayable.title
            findViewById<TextView>(R.id.player_large_genre).text = currentPlayable.genresAsString
        }
        ImageManager.getDarkDominantColor(
            currentPlayable,
            context,
            playableCoverSize,
            playableCoverSize,
            currentPlayable.cover,
            prefs.isOffline
        ) { color ->
            findViewById<View>(R.id.player_large_container)?.setBackgroundColor(color)
            findViewById<View>(R.id.player_tracklist_container)?.setBackgroundColor(color)
            (findViewById<Button>(R.id.tracklist_shuffle)?.background as? GradientDrawable)?.setColor(
                color
            )
            // The state is read when the colour arrives, so bars get the small or large treatment
            // that matches the state at that moment.
            setBarColors(context, motionLayout.currentState == R.id.small, color)
        }
    }

    fun setProgress(progress: PlayerProgress) {
        // A zero duration returns before anything is drawn, which also prevents division by zero.
        // The previous values stay on screen.
        if (progress.durationSec == 0L) return
        // Integer division gives a whole percent: 95 s of 240 s is 100*95/240 = 39. An unset
        // duration uses ExoPlayer's unset-time marker and gives 0.
        val percent = when {
            progress.durationSec != C.TIME_UNSET -> (100 * progress.progressSec / progress.durationSec).toInt()
            else -> 0
        }

        findViewById<ProgressBar>(R.id.player_small_progress).progress = percent
        findViewById<SeekBar>(R.id.player_large_seekbar).progress = percent
        // Times are minutes:seconds with seconds padded to two digits, so 95 s is shown as "1:35".
        val currentMinutes = progress.progressSec / 60
        val currentSeconds = progress.progressSec % 60
        findViewById<TextView>(R.id.player_large_track_position).text =
            "$currentMinutes:${currentSeconds.toString().padStart(2, '0')}"
        if (progress.durationSec == C.TIME_UNSET) findViewById<TextView>(R.id.player_large_track_length).text =
            "--:--"
        else {
            val minutes = progress.durationSec / 60
            val seconds = progress.durationSec % 60
            seconds.toString().padStart(2, '0')
            findViewById<TextView>(R.id.player_large_track_length).text =
                "$minutes:${seconds.toString().padStart(2, '0')}"
        }
    }

    fun setIsPlaying(playerState: PlayerState) {
        when (playerState) {
            // PLAYING shows pause icons, hides both spinners and ends the track-loading trace.
            PlayerState.PLAYING -> {
                val playPauseSmall =
                    AppCompatResources.getDrawable(context, R.drawable.ic_player_small_pause)
                val playPauseLarge =
                    AppCompatResources.getDrawable(context, R.drawable.ic_pause_large)
                findViewById<ImageView>(R.id.player_small_play).setImageDrawable(playPauseSmall)
                findViewById<ImageView>(R.id.player_large_play).setImageDrawable(playPauseLarge)


                findViewById<ProgressBar>(R.id.player_small_progressbar).visibility = GONE
                findViewById<ProgressBar>(R.id.player_large_progressbar).visibility = GONE
                findViewById<ImageView>(R.id.player_small_play).visibility = VISIBLE
                findViewById<ImageView>(R.id.player_large_play).visibility = VISIBLE
                PerformanceMeasurer.Traces.stopTrackLoadingCommon()
            }
            // PAUSED and IDLE show play icons and hide both spinners without touching the trace.
            PlayerState.PAUSED,
            PlayerState.IDLE -> {
                val playPauseSmall =
                    AppCompatResources.getDrawable(context, R.drawable.ic_player_small_play)
                val playPauseLarge = AppCompatResources.getDrawable(context, R.drawable.ic_play_large)
                findViewById<ImageView>(R.id.player_small_play).setImageDrawable(playPauseSmall)
                findViewById<ImageView>(R.id.player_large_play).setImageDrawable(playPauseLarge)

                findViewById<ProgressBar>(R.id.player_small_progressbar).visibility = GONE
                findViewById<ProgressBar>(R.id.player_large_progressbar).visibility = GONE
                findViewById<ImageView>(R.id.player_small_play).visibility = VISIBLE
                findViewById<ImageView>(R.id.player_large_play).visibility = VISIBLE
            }
            // LOADING swaps the play buttons for spinners and starts the track-loading trace. The
            // trace is stopped when PLAYING arrives.
            PlayerState.LOADING -> {
                findViewById<ImageView>(R.id.player_small_play).visibility = INVISIBLE
                findViewById<ImageView>(R.id.player_large_play).visibility = INVISIBLE
                findViewById<ProgressBar>(R.id.player_small_progressbar).visibility = VISIBLE
                findViewById<ProgressBar>(R.id.player_large_progressbar).visibility = VISIBLE
                PerformanceMeasurer.Traces.startTrackLoadingCommon()
            }
        }
    }

    fun setLiked(isLiked: Boolean) {
        if (isLiked) {
            findViewById<ImageView>(R.id.player_large_like)
                .setImageResource(R.drawable.ic_like_full_20dp)
            // For the liked icon the tint list is cleared so the filled drawable shows its own
            // colours. The empty icon is set without changing the tint.
            ImageViewCompat.setImageTintList(
                findViewById(R.id.player_large_like),
                null
            )
        } else {
            findViewById<ImageView>(R.id.player_large_like)
                .setImageResource(R.drawable.ic_like_empty_white_20dp)
        }
    }

    fun setShuffleMode(playerShuffle: PlayerShuffle) {
        when (playerShuffle) {
            PlayerShuffle.ON -> {
                findViewById<ImageView>(R.id.player_large_btn_tracklist_shuffle)
                    .setImageResource(R.drawable.ic_shuffle_on_20dp)
            }
            PlayerShuffle.OFF -> {
                findViewById<ImageView>(R.id.player_large_btn_tracklist_shuffle)
                    .setImageResource(R.drawable.ic_shuffle_off_20dp)
            }
            PlayerShuffle.MANUAL -> TODO()
        }
    }

    fun setRepeatMode(playerRepeat: PlayerRepeat) {
        when (playerRepeat) {
            PlayerRepeat.NONE -> {
                findViewById<ImageView>(R.id.player_large_btn_tracklist_repeat)
                    .setImageResource(R.drawable.ic_repeat_none_20dp)
            }
            PlayerRepeat.ALL -> {
                findViewById<ImageView>(R.id.player_large_btn_tracklist_repeat)
                    .setImageResource(R.drawable.ic_repeat_all_20dp)
            }
            PlayerRepeat.ONE -> {
                findViewById<ImageView>(R.id.player_large_btn_tracklist_repeat)
                    .setImageResource(R.drawable.ic_repeat_one_20dp)
            }
        }
    }

    /**
     * A null status hides the offline label; any other value shows it with that text.
     */
    fun setOfflineMode(status: String?) {
        if (status == null) {
            findViewById<TextView>(R.id.player_large_label_offline_mode).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.player_large_label_offline_mode).visibility = VISIBLE
            findViewById<TextView>(R.id.player_large_label_offline_mode).text = status
        }
    }

    /**
     * Lyrics are shown only while the full player is at rest in large_base; in any other state the
     * call does nothing.
     */
    fun updateLyrics(lyrics: String?) {
        if (motionLayout.currentState != R.id.large_base) return
        showLyrics(lyrics)
    }

    private fun showLyrics(lyrics: String?) {
        // A new bottom sheet is built each time, and only for non-empty lyrics while a Track is
        // current. The lyrics are joined into an HTML string under the bold notification text and
        // the title, so any tags in them are rendered as markup.
        if (lyrics != null && lyrics.isNotEmpty() && currentPlayable is Track) {
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_lyrics_of_song, this, false)
            val dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
            dialogView.findViewById<TextView>(R.id.lyrics).text =
                HtmlCompat.fromHtml(
                    "<br><b>" + currentPlayable?.getNotificationText(context) + "</b>" +
                            "<br>" + currentPlayable?.getNotificationTitle(context) + "<br><br>" +
                            lyrics + "<br><br>", HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            dialogView.findViewById<TextView>(R.id.button_close)
                .setOnClickListener(ViewPlayerNewShowLyricsClosure(dialog))
            ImageManager.getDarkDominantColor(
                currentPlayable,
                context,
                playableCoverSize,
                playableCoverSize,
                currentPlayable?.cover,
                prefs.isOffline,
                ViewPlayerNewShowLyricsClosure2(dialogView)
            )
            dialog.setContentView(dialogView)
            // The dim behind the sheet is cleared so the player stays fully visible under it.
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setOnShowListener(ViewPlayerNewShowLyricsClosure3(dialog))
            dialog.show()
        }
    }

    /**
     * Replaces the content of the shared dialog on every call, then tints it with the current
     * item's dominant colour.
     */
    fun showSelectArtistDialog(people: List<People>) {
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.dialog_select_artist, this, false)
        dialogView.findViewById<ImageView>(R.id.cross).bringToFront()
        dialogView.findViewById<ImageView>(R.id.cross).setOnClickListener {
            selectArtistDialog.dismiss()
        }
        dialogView.findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(context)
        dialogView.findViewById<RecyclerView>(R.id.recycler).adapter = SelectArtistAdapter(people)
        ImageManager.getDarkDominantColor(
            currentPlayable,
            context,
            playableCoverSize,
            playableCoverSize,
            currentPlayable?.cover,
            prefs.isOffline,
            ViewPlayerNewShowSelectArtistDialogClosure2(dialogView)
        )
        selectArtistDialog.setContentView(dialogView)
        // When shown, the sheet opens fully expanded, skips the collapsed step and can be hidden
        // by dragging down.
        selectArtistDialog.setOnShowListener {
            val bottomSheet =
                selectArtistDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.skipCollapsed = true
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        selectArtistDialog.show()
    }

    fun hideArtistDialog() {
        if (selectArtistDialog.isShowing) selectArtistDialog.dismiss()
    }

    /**
     * The genre line is hidden in both track and station mode.
     */
    private fun setupTrackMode() {
        findViewById<ImageView>(R.id.player_large_download).visibility = VISIBLE
        findViewById<ImageView>(R.id.player_large_like).visibility = VISIBLE
        findViewById<SeekBar>(R.id.player_large_seekbar).visibility = VISIBLE
        findViewById<TextView>(R.id.player_large_track_position).visibility = VISIBLE
        findViewById<TextView>(R.id.player_large_track_length).visibility = VISIBLE
        findViewById<TextView>(R.id.player_large_genre).visibility = GONE
        findViewById<ImageView>(R.id.player_large_btn_menu).visibility = VISIBLE
        findViewById<ImageView>(R.id.player_large_btn_tracklist_repeat).visibility = VISIBLE
        findViewById<ImageView>(R.id.player_large_btn_tracklist_shuffle).visibility = VISIBLE
        findViewById<Button>(R.id.tracklist_download_all).visibility = VISIBLE
    }

    /**
     * Stations hide every track-only control: repeat, shuffle, download, like, seek bar, times,
     * menu and download-all.
     */
    private fun setupStationMode() {
        findViewById<ImageView>(R.id.player_large_btn_tracklist_repeat).visibility = GONE
        findViewById<ImageView>(R.id.player_large_btn_tracklist_shuffle).visibility = GONE
        findViewById<ImageView>(R.id.player_large_download).visibility = GONE
        findViewById<ImageView>(R.id.player_large_like).visibility = GONE
        findViewById<SeekBar>(R.id.player_large_seekbar).visibility = GONE
        findViewById<TextView>(R.id.player_large_track_position).visibility = GONE
        findViewById<TextView>(R.id.player_large_track_length).visibility = GONE
        findViewById<TextView>(R.id.player_large_genre).visibility = GONE
        findViewById<ImageView>(R.id.player_large_btn_menu).visibility = GONE
        findViewById<Button>(R.id.tracklist_download_all).visibility = GONE
    }

    /**
     * Reads the outer shared playlist directly, so it must be notified whenever updateData or the
     * queue callbacks change that list.
     */
    private inner class ImagesAdapter : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_player_track_cover, parent, false)
            )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val currentItem = playlist[position]
            // Stations use their big cover, and every other item uses its regular cover.
            val url = if (currentItem is Station) (currentItem).getBigCover() else currentItem.cover
            ImageManager.setImage(
                url,
                holder.imageView,
                playableCoverSize,
                playableCoverSize,
                ResizeType.resize,
                R.drawable.stub_track_cover,
                onlyCache = prefs.isOffline
            )
        }

        /**
         * Matches the shared playlist's size, which keeps the carousel positions the same as the
         * queue positions.
         */
        override fun getItemCount(): Int = playlist.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var imageView: SimpleDraweeView = view.findViewById<View>(R.id.image) as SimpleDraweeView
        }
    }
}
