/*
 * Shows one album screen with its cover, title, track list with total length, like and download
 * markers, and a play/pause button. The album is found either by its own id or by a track id, both
 * stored in the arguments by the companion factories and handed to the view model's load calls.
 * onViewCreated registers LiveData observers on the album view model, the player view model and
 * the connection view model. Each player observer stores its value in a field and then calls
 * updateIsPlaying, which works out the button state from those fields plus the loaded album and
 * tracks. After a load error, a reconnect or a retry tap reloads from the same arguments.
 */
package com.garvotix.music.album.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.album.vm.VmFragmentAlbum
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerErrorType
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.SimpleDividerItemDecoration
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.exoplayer2.Player
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

class FragmentAlbum :  Fragment() {

    /**
     * Resolved lazily through Koin on first access. It holds the album, its tracks, the focused
     * track, like and download flags and the load state that the observers below react to.
     */
    internal val vm: VmFragmentAlbum by viewModelByClass(
        VmFragmentAlbum::class,
        null,
        null,
        null,
        emptyParameterDefinition()
    )

    private val vmPlayer: VmActivityMainPlayer by viewModelByClass(
        VmActivityMainPlayer::class,
        null,
        null,
        FragmentAlbumSpecialInlinedSharedViewModelClosure(this),
        emptyParameterDefinition()
    )

    private val vmNoInternet: VmNoInternet by viewModelByClass(
        VmNoInternet::class,
        null,
        null,
        FragmentAlbumSpecialInlinedSharedViewModelClosure2(this),
        emptyParameterDefinition()
    )

    /**
     * These helpers are injected lazily through Koin, so each is looked up only when first used,
     * such as navigation on a menu tap or prefs when the cover is set.
     */
    internal val themeUtils: ThemeUtils by lazy(
        FragmentAlbumSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition())
    )

    private val prefs: Prefs by lazy(
        FragmentAlbumSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition())
    )

    private val navigation: Navigation by lazy(
        FragmentAlbumSpecialInlinedInjectClosure3(this, "", null, emptyParameterDefinition())
    )

    private val playerController: PlayerController by lazy(
        FragmentAlbumSpecialInlinedInjectClosure4(this, "", null, emptyParameterDefinition())
    )

    private val networkUtils: NetworkUtils by lazy(
        FragmentAlbumSpecialInlinedInjectClosure5(this, "", null, emptyParameterDefinition())
    )

    /**
     * Last value from the player's playerState LiveData. It is cached so updateIsPlaying can
     * combine it with the other player fields whichever observer fires.
     */
    internal var currentPlayerState = PlayerState.IDLE

    /**
     * Last ExoPlayer STATE_* value from exoPlayerState. STATE_IDLE and STATE_BUFFERING change the
     * button state even when currentPlayerState says otherwise.
     */
    internal var currentInternalPlayerState = Player.STATE_IDLE

    /**
     * Id of the album the player's current list belongs to. It is 0 when nothing is playing or the
     * list is not an album, and 0 never counts as this album.
     */
    private var currentPlayingAlbumId = 0

    /**
     * Width in pixels, used as both width and height of the cover request, so the cover is fetched
     * square at full screen width.
     */
    internal var screenWidth = 0

    companion object {

        private const val KEY_ALBUM_ID = "KEY_ALBUM_ID"

        private const val KEY_TRACK_ID = "KEY_TRACK_ID"

        private const val KEY_TRACK_TO_PLAY_ID = "KEY_TRACK_TO_PLAY_ID"

        /**
         * Shared by all instances. It is set by newInstance and cleared after the first matching
         * album load, so opening an album is reported to analytics once, not on every view
         * re-creation.
         */
        private var albumIdToAnalytics = 0

        /**
         * A track id that is not positive is left out of the bundle, so the later getInt returns 0
         * and the view model gets 0 in playTrack.
         */
        fun newInstance(
            albumId: Int,
            trackToPlayId: Int = 0
        ): FragmentAlbum {
            val args = Bundle()
            args.putInt(KEY_ALBUM_ID, albumId)
            if (trackToPlayId > 0) {
                args.putInt(KEY_TRACK_TO_PLAY_ID, trackToPlayId)
            }
            val fragment = FragmentAlbum()
            albumIdToAnalytics = albumId
            fragment.arguments = args
            return fragment
        }

        /**
         * Both keys get the same id: the album is looked up from the track, and that track is then
         * asked to play once the list arrives. The analytics id is not set here.
         */
        fun newInstanceFromTrackId(
            trackId: Int
        ): FragmentAlbum {
            val args = Bundle()
            args.putInt(KEY_TRACK_ID, trackId)
            args.putInt(KEY_TRACK_TO_PLAY_ID, trackId)
            val fragment = FragmentAlbum()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_album, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.screen_album)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // show settings screen on user click on toolbar item
                navigation.showSettings()
                return false
            }
        })

        // Stays 0 if there is no context yet, which makes the cover request 0 by 0.
        context?.resources?.let { resources ->
            screenWidth = resources.displayMetrics.widthPixels
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // process click on back button in the toolbar
                activity?.onBackPressed()
            }
        })

        // Fills the adapter with whatever list the view model already holds. This may be null
        // before the first load.
        trackLargeAdapter.setItems(vm.tracks.value)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The list sits inside the NestedScrollView, so the outer view does the scrolling and its
        // scroll listener below sees every move.
        recyclerView.setNestedScrollingEnabled(false)

        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        context?.let {
            recyclerView.addItemDecoration(SimpleDividerItemDecoration(it))
        }
        recyclerView.setAdapter(trackLargeAdapter)
        /**
         * hide main content and description views
         */
        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.read_description_more).visibility = View.GONE

        vm.albumFull.observe(viewLifecycleOwner, object : Observer<AlbumFull> {
            override fun onChanged(it: AlbumFull?) {
                /**
                 * when albumFull is loaded
                 */

                // load and set cover
                it?.let {
                    val cover = it.cover
                    val imageView = requireView().findViewById<SimpleDraweeView>(R.id.image)
                    ImageManager.setImage(
                        cover,
                        imageView,
                        screenWidth,
                        screenWidth,
                        ResizeType.resize,
                        R.drawable.stub_album_cover,
                        onlyCache = prefs.isOffline()
                    )

                    val titleView = requireView().findViewById<TextView>(R.id.title)
                    titleView.text = it.name

                    // Fires only when the loaded album is the one newInstance recorded. The reset
                    // to 0 stops repeats for later loads.
                    if (it.id == Companion.albumIdToAnalytics && Companion.albumIdToAnalytics != 0) {
                        Analytics.Content.albumOpen(it.id, it.name)
                        Companion.albumIdToAnalytics = 0
                    }
                }

                // The like icon and the play button both depend on the album, so they are
                // refreshed on every album change, even a null one.
                setupLikeButton()

                updateIsPlaying()
            }

        })

        // Read once. Bundle.getInt returns 0 when the key is missing, so albums opened without a
        // track to play pass 0 to playTrack.
        val trackToPlayIdForSetItems = arguments?.getInt(KEY_TRACK_TO_PLAY_ID) ?: 0
        vm.tracks.observe(viewLifecycleOwner, object: Observer<List<Track>> {
            override fun onChanged(it: List<Track>?) {
                // when tracks on the current album changes,
                // we set new list to adapter
                trackLargeAdapter.setItems(it)

                var totalDuration = 0
                // The list is treated as non-null here. Durations are added as seconds and shown
                // as minutes:seconds without hours, for example 3725 gives 62:05 and 65 gives
                // 01:05.
                it!!.let { tracks ->
                    for (track in tracks) {
                        totalDuration += track.duration
                    }

                    val minutes = totalDuration / 60
                    val seconds = totalDuration % 60
                    val tracksCountText = getString(R.string.tracks_count, tracks.size)

                    val durationView = requireView().findViewById<TextView>(R.id.duration)
                    durationView.text = tracksCountText +
                            ", " +
                            minutes.toString().padStart(2, '0') +
                            ":" +
                            seconds.toString().padStart(2, '0')
                }

                updateIsPlaying()

                // Runs on every track list update, not only the first, with the same id each time.
                vm.playTrack(trackToPlayIdForSetItems)
            }
        })

        vm.focusedTrackId.observe(viewLifecycleOwner, FragmentAlbumOnViewCreatedClosure7(this, view))

        vm.state.observe(viewLifecycleOwner, FragmentAlbumOnViewCreatedClosure8(this))

        // Any non-null value only triggers a redraw. The shown icon always comes from
        // vm.isCurrentAlbumLiked(), not from the value passed here.
        vm.updateLike.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                if (it != null) {
                    setupLikeButton()
                }
            }

        })

        vm.isDownloaded.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                // Only true shows the downloaded marker, while false or null hide it.
                requireView().findViewById<ImageView>(R.id.download_status).visibility =
                    if (it == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }

        })

        // Each branch runs only for a nonzero id. The retry button is given a listener for the
        // same id that started the load.
        arguments?.let {
            val albumId = it.getInt(KEY_ALBUM_ID)
            if (albumId != 0) {
                vm.loadData(albumId)

                requireView().findViewById<ViewLoadError>(R.id.no_internet).setRetryClickListener(
                    FragmentAlbumOnViewCreatedInlinedLetLambda1(albumId, this)
                )
            }
        }

        arguments?.let {
            val trackId = it.getInt(KEY_TRACK_ID)
            if (trackId != 0) {
                vm.loadDataFromTrackId(trackId)

                requireView().findViewById<ViewLoadError>(R.id.no_internet).setRetryClickListener(
                    FragmentAlbumOnViewCreatedInlinedLetLambda2(trackId, this)
                )
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the current album, which is still null if the menu is tapped before
                // loading ends.
                navigation.showAlbumMenu(vm.albumFull.value)
            }

        })

        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, object : Observer<PlayerState> {
            override fun onChanged(state: PlayerState) {
                currentPlayerState = state
                updateIsPlaying()
            }
        })

        vmPlayer.playerController.exoPlayerState.observe(viewLifecycleOwner, object : Observer<Int> {
            override fun onChanged(state: Int) {
                currentInternalPlayerState = state
                updateIsPlaying()
            }
        })

        vmPlayer.currentPlaylistInfo.observe(viewLifecycleOwner, object : Observer<ListInfo?> {
            override fun onChanged(info: ListInfo?) {
                // Any list type other than ALBUM, or no list at all, resets the id to 0, so this
                // screen shows the listen button.
                if (info != null && info.type == ListInfo.Type.ALBUM) {
                    currentPlayingAlbumId = info.id
                } else {
                    currentPlayingAlbumId = 0
                }
                updateIsPlaying()
            }

        })

        // refresh the play button when the player reports an error
        vmPlayer.playerController.error.observe(viewLifecycleOwner, object : Observer<PlayerErrorType> {
            override fun onChanged(state: PlayerErrorType?) {
                updateIsPlaying()
            }
        })

        vmNoInternet.internetMode.observe(
            viewLifecycleOwner,
            object : Observer<VmNoInternet.ConnectionMode> {
                override fun onChanged(connectionMode: VmNoInternet.ConnectionMode) {
                    requireView().findViewById<ViewLoadError>(R.id.no_internet).refresh(connectionMode)
                    // Reloads only when the connection returns while the screen is in ERROR, so a
                    // reconnect during a normal load or after success does nothing.
                    if (connectionMode == VmNoInternet.ConnectionMode.CONNECTED
                        &&
                        vm.state.value == VmFragmentAlbum.State.ERROR
                    ) {
                        requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()

                        arguments?.let {
                            val albumId = it.getInt(KEY_ALBUM_ID)
                            val trackId = it.getInt(KEY_TRACK_ID)
                            // The track-based load is chosen only when no album id was given.
                            // Otherwise loadData runs with the album id, which is 0 if neither key
                            // is set.
                            if (albumId == 0 && trackId != 0) {
                                vm.loadDataFromTrackId(trackId)
                            } else {
                                vm.loadData(albumId)
                            }
                        }
                    }
                }
            }
        )

        requireView().findViewById<NestedScrollView>(R.id.main).setOnScrollChangeListener(
            object: NestedScrollView.OnScrollChangeListener {
                override fun onScrollChange(
                    view: NestedScrollView,
                    scrollX: Int,
                    scrollY: Int,
                    oldScrollX: Int,
                    oldScrollY: Int
                ) {
                    // Positive when scrolling down and negative when scrolling up, so the helper
                    // gets the scroll direction and distance.
                    networkUtils.showInternetModeMessage(scrollY - oldScrollY)
                }

            }
        )

        // Sets the button from the fields' current values before any observer has fired, which
        // hides it while album or tracks are missing.
        updateIsPlaying()
    }

    /**
     * Created with the fragment, before any view exists, so onViewCreated can fill it straight
     * away. A tap on a row starts that track through the view model.
     */
    internal val trackLargeAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            vm.play(track!!)
        }
    })

    /**
     * Called on every album change and like update. The icon is skipped when there is no context,
     * but the click listener is always set again, replacing the previous one.
     */
    private fun setupLikeButton() {
        context?.let { context ->
            if (vm.isCurrentAlbumLiked()) {
                requireView().findViewById<ImageView>(R.id.btn_like)?.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_like_full_20dp)
                )
            } else {
                requireView().findViewById<ImageView>(R.id.btn_like)?.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_like_empty_icon_tint_20dp
                    )
                )
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_like)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vm.likeClick()
            }
        })
    }

    /**
     * Updates the play button according to the player state and
     * whether the shown album is the one currently playing.
     */
    private fun updateIsPlaying() {

        // if full player is visible, we should show player stub
        val playerView = requireView().findViewById<View>(R.id.player_stub)
        val viewPlayer = activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)
        // The stub copies the visibility of the activity's player view. It is GONE when there is
        // no activity or no such view.
        playerView.visibility = viewPlayer?.visibility ?: View.GONE

        val albumId = vm.albumFull.value?.id ?: 0
        val tracksCount = vm.tracks.value?.size ?: 0

        // With no loaded album or an empty list, both the button and the progress bar are hidden
        // and no state is worked out.
        if (albumId <= 0 || tracksCount <= 0) {
            requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.GONE
            requireView().findViewById<Button>(R.id.play_button).visibility = View.GONE
            return
        }

        // another album or an idle player shows the play button
        val state = when {
            // The checks are tried in order. For example, this album playing with ExoPlayer idle
            // gives PAUSED at the third check, while this album with state PAUSED and ExoPlayer
            // buffering gives LOADING at the fifth.
            currentPlayingAlbumId != albumId -> PlayerState.PAUSED
            currentPlayerState == PlayerState.PLAYING -> PlayerState.PLAYING
            currentInternalPlayerState == Player.STATE_IDLE -> PlayerState.PAUSED
            currentPlayerState == PlayerState.LOADING -> PlayerState.LOADING
            currentInternalPlayerState == Player.STATE_BUFFERING -> PlayerState.LOADING
            else -> PlayerState.PAUSED
        }

        // Only PLAYING, PAUSED and LOADING can come out of the when above, so each update draws
        // one of the three button modes.
        when (state) {
            PlayerState.PLAYING -> {
                showPlaying()
            }
            PlayerState.PAUSED -> {
                showPaused()
            }
            PlayerState.LOADING -> {
                showLoading()
            }
            else -> Unit
        }
    }

    /**
     * Clears the icon and the click listener so taps do nothing while loading. The button's
     * visibility is left as the previous mode set it.
     */
    private fun showLoading() {
        requireView().findViewById<ImageView>(R.id.play_button_image).setImageResource(0)
        requireView().findViewById<Button>(R.id.play_button).setOnClickListener(null)
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.VISIBLE
    }

    /**
     * In this mode a tap pauses the player directly, and the progress bar is hidden again.
     */
    private fun showPlaying() {
        requireView().findViewById<Button>(R.id.play_button).visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.play_button).text = getString(R.string.pause)

        requireView().findViewById<ImageView>(R.id.play_button_image)
            .setImageResource(
                R.drawable.ic_player_small_pause
            )

        requireView().findViewById<Button>(R.id.play_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                playerController.pause()
            }
        })
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.GONE
    }

    private fun showPaused() {
        requireView().findViewById<Button>(R.id.play_button).visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.play_button).text = getString(R.string.listen)

        requireView().findViewById<ImageView>(R.id.play_button_image)
            .setImageResource(
                R.drawable.ic_player_small_play
            )

        requireView().findViewById<Button>(R.id.play_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Resumes the current player only when it already holds this album. Otherwise
                    // the view model starts this album from the beginning of its list.
                    if (currentPlayingAlbumId != 0
                        &&
                        currentPlayingAlbumId == vm.albumFull.value?.id
                    ) {
                        playerController.play()
                    } else {
                        vm.playAlbum()
                    }
                }

            }
        )

        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.GONE
    }
}
