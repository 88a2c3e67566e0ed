/*
 * Shows one playlist loaded by id. The view model's playlist, tracks, state and download LiveData
 * drive the header, the track list, the cover, and which panel is visible: content, progress,
 * error or closed. onViewCreated wires the views, subscribes every observer, registers a local
 * broadcast receiver, and only then calls vm.loadData. The same loadData runs again after a
 * successful rename from the shared playlist menu and on each playlists-updated broadcast. The
 * receiver registered here is unregistered in onDestroyView, and both play actions first ask
 * internetModeUtils, which can block them.
 */
package com.garvotix.music.playlist.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.ui.MultiImageView
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.Locale
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmActivityMainPlaylistMenu
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.playlist.vm.VmFragmentPlaylist
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

/** A playlist's screen: its cover, title, tracks, play and menu buttons; a closed state for a playlist not shared with the user. */
class FragmentPlaylist : Fragment() {

    companion object {
        private const val KEY_PLAYLIST_ID = "KEY_PLAYLIST_ID"
        /**
         * Side of the square cover in dp. At a density of 2.0, showCover builds it at 400 by 400
         * pixels.
         */
        private const val COVER_SIZE_DP = 200

        /**
         * Only the id goes into the arguments, so the playlist itself is fetched again by
         * loadData.
         */
        fun newInstance(playlist: Playlist) = newInstance(playlist.id)

        fun newInstance(playlistId: Int) = FragmentPlaylist().apply {
            arguments = Bundle().apply { putInt(KEY_PLAYLIST_ID, playlistId) }
        }
    }

    internal val vm: VmFragmentPlaylist by viewModelByClass(
        VmFragmentPlaylist::class, null, null, null, emptyParameterDefinition()
    )

    internal val vmPlayer: VmActivityMainPlayer by viewModelByClass(
        VmActivityMainPlayer::class, null, null,
        FragmentPlaylistSpecialInlinedSharedViewModelClosure(this), emptyParameterDefinition()
    )

    internal val vmNoInternet: VmNoInternet by viewModelByClass(
        VmNoInternet::class, null, null,
        FragmentPlaylistSpecialInlinedSharedViewModelClosure2(this), emptyParameterDefinition()
    )

    private val vmPlaylistMenu: VmActivityMainPlaylistMenu by viewModelByClass(
        VmActivityMainPlaylistMenu::class, null, null,
        FragmentPlaylistSpecialInlinedSharedViewModelClosure(this), emptyParameterDefinition()
    )

    /**
     * Lazy, so it is resolved on first use, which is the receiver registration in onViewCreated.
     */
    private val bm: LocalBroadcastManager by lazy(
        FragmentPlaylistSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition())
    )

    private val themeUtils: ThemeUtils by lazy(
        FragmentPlaylistSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition())
    )

    private val networkUtils: NetworkUtils by lazy(
        FragmentPlaylistSpecialInlinedInjectClosure3(this, "", null, emptyParameterDefinition())
    )

    private val navigation: Navigation by lazy(
        FragmentPlaylistSpecialInlinedInjectClosure4(this, "", null, emptyParameterDefinition())
    )

    private val playerController: PlayerController by lazy(
        FragmentPlaylistSpecialInlinedInjectClosure5(this, "", null, emptyParameterDefinition())
    )

    private val internetModeUtils: InternetModeUtils by lazy(
        FragmentPlaylistSpecialInlinedInjectClosure6(this, "", null, emptyParameterDefinition())
    )

    private val trackAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            // The track is played only when it is non-null and the internet-mode check returns
            // false. A true result drops the tap.
            if (track != null && !internetModeUtils.showInternetModeToastForPlayableIfNeed()) vm.play(track)
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments give id 0, and that id is still passed to loadData and to every reload
        // below.
        val playlistId = arguments?.getInt(KEY_PLAYLIST_ID) ?: 0

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_back_arrow_20dp)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            // With nested scrolling off, the list moves with the surrounding NestedScrollView
            // rather than on its own. That is why the scroll listener below sits on the
            // NestedScrollView.
            isNestedScrollingEnabled = false
            adapter = trackAdapter
        }

        view.findViewById<View>(R.id.btn_menu).setOnClickListener { vm.showMenuClick() }
        view.findViewById<View>(R.id.play_button).setOnClickListener {
            if (!internetModeUtils.showInternetModeToastForPlayableIfNeed()) vm.playPlaylist()
        }
        view.findViewById<ViewLoadError>(R.id.no_internet)
            .setRetryClickListener(FragmentPlaylistOnViewCreatedInlinedLetLambda1(playlistId, this))

        // scrollY minus oldScrollY gives a signed delta like a RecyclerView's dy. For example,
        // moving from 300 to 340 passes 40, and moving back passes -40.
        view.findViewById<NestedScrollView>(R.id.main).setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                networkUtils.showInternetModeMessage(scrollY - oldScrollY)
            })

        vm.playlist.observe(viewLifecycleOwner, Observer { playlist -> showPlaylist(playlist) })
        // The parent playlist is set before the items are handed over. It comes from vm.playlist's
        // current value, so it is null if the tracks arrive before the playlist.
        vm.tracks.observe(viewLifecycleOwner, Observer { tracks ->
            trackAdapter.setParentPlaylist(vm.playlist.value)
            trackAdapter.setItems(tracks)
            showCover(tracks)
        })
        vm.state.observe(viewLifecycleOwner, Observer { state -> showState(state) })
        // isDownloaded() is called only once, here. A null value counts as not downloaded.
        vm.isDownloaded().observe(viewLifecycleOwner, Observer { downloaded ->
            requireView().findViewById<ImageView>(R.id.download_status).visibility =
                if (downloaded == true) View.VISIBLE else View.GONE
        })
        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer { mode ->
            requireView().findViewById<ViewLoadError>(R.id.no_internet).refresh(mode)
        })
        // The playlist was renamed, made private/public or deleted from its menu
        vmPlaylistMenu.renamePlaylistResult.observe(viewLifecycleOwner, Observer { result ->
            if (result == ApiResultCode.SUCCESS) vm.loadData(playlistId)
        })
        // The new visibility is written into the loaded playlist only when the menu's playlist has
        // the same id, so a change made to another playlist leaves this one untouched. The private
        // icon is not redrawn here; it changes only on the next vm.playlist value.
        vmPlaylistMenu.getIsPublic().observe(viewLifecycleOwner, Observer { isPublic ->
            vm.playlist.value?.let { if (it.id == vmPlaylistMenu.getPlaylistInfo()?.playlist?.id) it.isPublic = isPublic }
        })
        // After a successful delete, the screen leaves through back navigation, since there is no
        // playlist left to show.
        vmPlaylistMenu.deletePlaylistResult.observe(viewLifecycleOwner, Observer { result ->
            if (result == ApiResultCode.SUCCESS) activity?.onBackPressed()
        })

        // the sync has brought a change of the playlist to the DB
        playlistsUpdatedReceiver = object : BroadcastReceiver() {
            // Each broadcast reloads with the same id that was taken from the arguments when the
            // view was created.
            override fun onReceive(context: Context, intent: Intent) {
                vm.loadData(playlistId)
            }
        }.also { bm.registerReceiver(it, IntentFilter(LikesAndPlaylistsSyncService.ACTION_PLAYLISTS_UPDATED)) }

        // The first load starts last, after every observer and the receiver are in place.
        vm.loadData(playlistId)
    }

    /**
     * Holding the instance lets onDestroyView unregister exactly the receiver that was registered.
     * Clearing it afterwards makes a second onDestroyView do nothing.
     */
    private var playlistsUpdatedReceiver: BroadcastReceiver? = null

    override fun onDestroyView() {
        super.onDestroyView()
        playlistsUpdatedReceiver?.let { bm.unregisterReceiver(it) }
        playlistsUpdatedReceiver = null
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume rather than once, so the stub follows the player view's
        // visibility each time the fragment comes back to the front. Without the player view, the
        // stub is GONE.
        view?.findViewById<View>(R.id.player_stub)?.visibility =
            activity?.findViewById<View>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE
    }

    private fun showPlaylist(playlist: Playlist?) {
        // A null playlist blanks both the header title and the toolbar title and hides the private
        // icon.
        val title = playlist?.title ?: ""
        requireView().findViewById<TextView>(R.id.title).text = title
        requireView().findViewById<Toolbar>(R.id.toolbar).title = title
        requireView().findViewById<ImageView>(R.id.private_icon).visibility =
            if (playlist != null && !playlist.isPublic) View.VISIBLE else View.GONE
    }

    private fun showCover(tracks: List<Track>?) {
        // A new MultiImageView is built on every tracks update, using each track cover that is not
        // null. With no tracks or no covers, draw runs with no sources.
        val size = (COVER_SIZE_DP * resources.displayMetrics.density).toInt()
        val cover = MultiImageView(requireContext(), requireView().findViewById<FrameLayout>(R.id.cover), size, size)
        tracks?.forEach { track -> track.cover?.let { cover.addSource(it) } }
        cover.draw()
        val count = tracks?.size ?: 0
        // The count text comes from Utils.skl, given the count, the current locale code and three
        // track strings. A null list counts as 0.
        requireView().findViewById<TextView>(R.id.duration).text = Utils.skl(
            count, Locale.getCurrentCode(), getString(R.string.tracks_1), getString(R.string.tracks_2),
            getString(R.string.tracks_0), true
        )
    }

    private fun showState(state: VmFragmentPlaylist.State?) {
        val main = requireView().findViewById<View>(R.id.main)
        val error = requireView().findViewById<ViewLoadError>(R.id.no_internet)
        val progress = requireView().findViewById<View>(R.id.progress)
        val closed = requireView().findViewById<View>(R.id.playlist_closed)
        // Each of READY, LOADING and PLAYLIST_CLOSED shows exactly its own view, and ERROR shows
        // the error view. A null state leaves all three views GONE and the error hidden.
        main.visibility = if (state == VmFragmentPlaylist.State.READY) View.VISIBLE else View.GONE
        progress.visibility = if (state == VmFragmentPlaylist.State.LOADING) View.VISIBLE else View.GONE
        closed.visibility = if (state == VmFragmentPlaylist.State.PLAYLIST_CLOSED) View.VISIBLE else View.GONE
        if (state == VmFragmentPlaylist.State.ERROR) error.show() else error.hide()
    }
}
