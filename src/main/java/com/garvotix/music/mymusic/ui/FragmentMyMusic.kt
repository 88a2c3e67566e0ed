/*
 * Shows the signed-in user's music collection as a stack of sections: albums, tracks, listened
 * tracks, loaded tracks, selections, playlists and artists, plus a rate-the-app row. Data comes
 * from a view model shared with the host activity. Each LiveData observer refills one adapter,
 * then calls hideListsIfNeed, which reruns visibility for every section and then for the whole
 * screen. onCreate starts the first load before any view exists, so observers registered in
 * onViewCreated pick up the results once the view lifecycle starts. Pull-to-refresh, the settings
 * menu and the "more" buttons feed actions back into the view model or Navigation.
 */
package com.garvotix.music.mymusic.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumCarouselSmallAdapter
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.adapter.PlaylistLargeAdapter
import com.garvotix.music.core.adapter.RateViewAdapter
import com.garvotix.music.core.adapter.SelectionCarouselSmallAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.mymusic.vm.VmFragmentMyMusic

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentMyMusic : Fragment() {
    /**
     * sharedViewModel scopes this view model to the host activity, so the state set here, such as
     * the section chosen by vm.more, is visible to other fragments of that activity.
     */
    private val vm: VmFragmentMyMusic by sharedViewModel()
    private val themeUtils: ThemeUtils by inject()
    private val navigation: Navigation by inject()
    private val networkUtils: NetworkUtils by inject()
    private val playerHelper: PlayerHelper by inject()
    private val prefs: Prefs by inject()

    /**
     * Each section has its own adapter instance; hideListsIfNeed reads these same instances to
     * decide visibility, so they must not be swapped out.
     */
    private var albumsAdapter = AlbumCarouselSmallAdapter()
    private var selectionsAdapter = SelectionCarouselSmallAdapter(false)
    private var peopleAdapter = PeopleLargeAdapter()
    private var playlistAdapter = PlaylistLargeAdapter()
    /**
     * Tapping a track plays the list this adapter currently shows, starting at the tapped track's
     * position; indexOf gives -1 if the track is no longer in the list. The callback reads the
     * adapter through the lazy property, so it always sees the current items.
     */
    private val tracksAdapter: TrackLargeAdapter? by lazy { TrackLargeAdapter(object: BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            this@FragmentMyMusic.tracksAdapter?.items?.let {
                playerHelper.playGeneric(it, it.indexOf(track))
            }
        }
    }) }
    /**
     * Same playback callback as tracksAdapter, bound to the listened-tracks list so playback uses
     * that list's own items.
     */
    private val listenedTracksAdapter: TrackLargeAdapter? by lazy { TrackLargeAdapter(object: BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            this@FragmentMyMusic.listenedTracksAdapter?.items?.let {
                playerHelper.playGeneric(it, it.indexOf(track))
            }
        }
    }) }
    /**
     * Same playback callback again, bound to the loaded-tracks list.
     */
    private val loadedTracksAdapter: TrackLargeAdapter? by lazy { TrackLargeAdapter(object: BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            this@FragmentMyMusic.loadedTracksAdapter?.items?.let {
                playerHelper.playGeneric(it, it.indexOf(track))
            }
        }
    }) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_music, container, false)
    }

    /**
     * All wiring happens here rather than in onCreate because every step needs requireView(),
     * which throws before the view exists.
     */
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One divider instance is shared by the vertical lists.
        val listDivider = getListDivider()
        configureRecyclerView(
            requireView().findViewById(R.id.albums), R.string.search_albums, DataType.ALBUM,
            albumsAdapter,
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false),
            AlbumCarouselSmallAdapter.getItemDecoration()
        )

        tracksAdapter?.let {
            configureRecyclerView(
                requireView().findViewById(R.id.tracks), R.string.search_tracks,
                DataType.TRACK, it, LinearLayoutManager(context), listDivider
            )
        }

        listenedTracksAdapter?.let {
            configureRecyclerView(
                requireView().findViewById(R.id.listened_tracks), R.string.listened_tracks,
                DataType.LISTENED_TRACKS, it, LinearLayoutManager(context), listDivider
            )
        }

        loadedTracksAdapter?.let {
            configureRecyclerView(
                requireView().findViewById(R.id.loaded_tracks), R.string.loaded_tracks,
                DataType.LOADED_TRACKS, it, LinearLayoutManager(context), listDivider
            )
        }

        configureRecyclerView(
            requireView().findViewById(R.id.selections), R.string.search_selections,
            DataType.SELECTION,
            selectionsAdapter,
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false),
            selectionsAdapter.itemDecoration
        )

        configureRecyclerView(
            requireView().findViewById(R.id.playlists), R.string.playlists, DataType.PLAYLIST,
            playlistAdapter, LinearLayoutManager(context), listDivider
        )

        configureRecyclerView(
            requireView().findViewById(R.id.artists), R.string.toolbar_title_artists,
            DataType.ARTIST, peopleAdapter, LinearLayoutManager(context), listDivider
        )
        configureRateAppView()

        // The click handler returns false whatever item is tapped, after opening settings.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_item_settings)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setOnMenuItemClickListener(object: Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    navigation.showSettings()
                    return false
                }
            })

        // Marked as loading before any data arrives, so hideListsIfNeed keeps the listened-tracks
        // section visible while it is still empty.
        listenedTracksAdapter?.dataIsLoading = true
        vm.listenedTracks.observe(viewLifecycleOwner, object: Observer<ArrayList<Track>> {
            override fun onChanged(t: ArrayList<Track>?) {
                // Only the first three tracks are shown; a null list is passed on as null.
                listenedTracksAdapter?.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        // The adapter's loading flag follows the view model, and hideListsIfNeed checks this flag
        // before hiding the empty listened-tracks section.
        vm.isWaitingListenedTracks.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                listenedTracksAdapter?.dataIsLoading = t!!
            }
        })
        vm.loadedTracks.observe(viewLifecycleOwner, object: Observer<ArrayList<Track>> {
            override fun onChanged(t: ArrayList<Track>?) {
                loadedTracksAdapter?.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        // The list is cleared and refilled in place, and notifyDataSetChanged redraws it; a null
        // value leaves the section empty, so it gets hidden.
        vm.people.observe(viewLifecycleOwner, object: Observer<ArrayList<People>> {
            override fun onChanged(t: ArrayList<People>?) {
                peopleAdapter.items.clear()
                t?.let {
                    peopleAdapter.items.addAll(it.take(3))
                }
                peopleAdapter.notifyDataSetChanged()
                hideListsIfNeed()
            }
        })
        // Albums keep up to ten items, since they scroll sideways; for example 25 albums show as
        // the first 10.
        vm.albums.observe(viewLifecycleOwner, object: Observer<ArrayList<AlbumFull>> {
            override fun onChanged(t: ArrayList<AlbumFull>?) {
                albumsAdapter.items.clear()
                t?.let {
                    albumsAdapter.items.addAll(it.take(10))
                }
                albumsAdapter.notifyDataSetChanged()
                hideListsIfNeed()
            }
        })
        vm.tracks.observe(viewLifecycleOwner, object: Observer<ArrayList<Track>> {
            override fun onChanged(t: ArrayList<Track>?) {
                tracksAdapter?.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        vm.playlistInfo.observe(viewLifecycleOwner, object: Observer<ArrayList<PlaylistInfo>> {
            override fun onChanged(t: ArrayList<PlaylistInfo>?) {
                playlistAdapter.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        vm.selections.observe(viewLifecycleOwner, object: Observer<ArrayList<Selection>> {
            override fun onChanged(t: ArrayList<Selection>?) {
                selectionsAdapter.items.clear()
                t?.let {
                    selectionsAdapter.items.addAll(it.take(10))
                }
                selectionsAdapter.notifyDataSetChanged()
                hideListsIfNeed()
            }
        })
        // A null value counts as not refreshing, so the spinner stops.
        vm.collectionIsLoading.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = t ?: false
            }
        })
        // The signed-in state feeds hideListsIfNeedByAuth, so visibility is redone whenever it
        // changes.
        vm.isAuthorized.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                hideListsIfNeed()
            }
        })

        requireView().findViewById<NestedScrollView>(R.id.scrollview).setOnScrollChangeListener(object: NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // Passes the vertical scroll delta, which is positive when scrolling down and
                // negative when scrolling up.
                networkUtils.showInternetModeMessage(scrollY - oldScrollY)
            }
        })

        requireView().findViewById<Button>(R.id.authorize_button).setOnClickListener(FragmentMyMusicOnViewCreatedClosure16)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh uses a different second argument from the first load in
                // onCreate.
                vm.reloadData(true, false)
            }
        })
        // Sets the first visibility from the still-empty adapters, before any observer has
        // delivered data.
        hideListsIfNeed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading starts here, once per fragment instance, not per view, so returning from the
        // back stack does not reload.
        vm.reloadData(true, true)
    }

    /**
     * Sets up one section: its title, a themed tint on its arrow, its list and its "more" button.
     * Each lookup uses a safe call, so a section layout without one of these views is set up
     * partly rather than failing.
     */
    private fun <T : RecyclerView.ViewHolder?> configureRecyclerView(
        layout: View,
        titleId: Int,
        dataType: DataType,
        adapter: RecyclerView.Adapter<T>,
        layoutManager: RecyclerView.LayoutManager,
        itemDecoration: RecyclerView.ItemDecoration?
    ) {
        layout.findViewById<TextView>(R.id.item_title)?.setText(titleId)
        layout.findViewById<ImageView>(R.id.right_arrow_image)?.setColorFilter(
            themeUtils.getColor(requireContext(), R.attr.arrow_color), PorterDuff.Mode.SRC_IN
        )
        val recyclerView = layout.findViewById<RecyclerView>(tj.megamusic.R.id.recycler_view)
        recyclerView?.let { recyclerView ->
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            if (itemDecoration != null) {
                recyclerView.addItemDecoration(itemDecoration)
            }
            // Nested scrolling is off so the list does not scroll on its own and the outer
            // NestedScrollView scrolls the whole page.
            recyclerView.isNestedScrollingEnabled = false
        }
        layout.findViewById<View>(R.id.more_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // vm.more runs first, so the shared view model already holds this section's type
                // when navigation opens the more screen.
                vm.more(dataType)
                navigation.showMyMusicMore()
            }
        })
    }

    /**
     * Builds a vertical divider and, when a context is present, swaps in the drawable the theme
     * attribute points to; if that lookup gives null, the default divider stays.
     */
    private fun getListDivider(): RecyclerView.ItemDecoration {
        val listDivider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        if (context != null) {
            (ContextCompat.getDrawable(requireContext(), themeUtils.getDrawable(requireContext(),
                R.attr.list_divider
            )))?.let {
                listDivider.setDrawable(it)
            }
        }
        return listDivider
    }

    /**
     * Each section is hidden when its adapter is empty and shown otherwise. isDataNotEmpty becomes
     * true if any section has data, and then decides between the content and the placeholder text.
     */
    private fun hideListsIfNeed() {
        var isDataNotEmpty = false

        if (peopleAdapter.items.isEmpty()) {
            requireView().findViewById<View>(R.id.artists).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.artists).visibility = View.VISIBLE
            isDataNotEmpty = true
        }

        if (albumsAdapter.items.isEmpty()) {
            requireView().findViewById<View>(R.id.albums).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.albums).visibility = View.VISIBLE
            isDataNotEmpty = true
        }

        if (selectionsAdapter.items.isEmpty()) {
            requireView().findViewById<View>(R.id.selections).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.selections).visibility = View.VISIBLE
            isDataNotEmpty = true
        }

        if (playlistAdapter.isEmpty()) {
            requireView().findViewById<View>(R.id.playlists).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.playlists).visibility = View.VISIBLE
            isDataNotEmpty = true
        }

        // A null adapter compares as not equal to 0, so the tracks section is shown.
        if (tracksAdapter?.itemCount == 0) {
            requireView().findViewById<View>(R.id.tracks).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.tracks).visibility = View.VISIBLE
            isDataNotEmpty = true
        }

        // The listened section is hidden only when loading has finished and it is empty; while
        // loading it stays visible even with no items.
        if (listenedTracksAdapter?.dataIsLoading == false && listenedTracksAdapter?.itemCount == 0) {
            requireView().findViewById<View>(R.id.listened_tracks).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.listened_tracks).visibility = View.VISIBLE
        }

        // The flag uses the listened item count alone, whatever the loading state; a null adapter
        // or null items give null, which is not 0, so the flag is set.
        if (listenedTracksAdapter?.let { it ->
                it.items?.let {
                    return@let it.size
                }
            } != 0) {
            isDataNotEmpty = true
        }

        if (loadedTracksAdapter?.itemCount == 0) {
            requireView().findViewById<View>(R.id.loaded_tracks).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.loaded_tracks).visibility = View.VISIBLE
            isDataNotEmpty = true
        }
        // A null signed-in value counts as not signed in.
        hideListsIfNeedByAuth(isDataNotEmpty, vm.isAuthorized.value ?: false)
    }

    /**
     * When signed in, the refresher is shown with either the scroll view of sections or, if no
     * section has data, the placeholder text. When not signed in, only the sign-in button and its
     * message are shown. The first argument is the any-section-has-data flag from hideListsIfNeed.
     */
    private fun hideListsIfNeedByAuth(contextExists: Boolean, authorized: Boolean) {
        if (authorized) {
            requireView().findViewById<Button>(R.id.authorize_button).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.my_music_only_authorized_text).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).visibility = View.VISIBLE
            if (contextExists) {
                requireView().findViewById<NestedScrollView>(R.id.scrollview).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.my_music_will_be_content_text).visibility = View.GONE
            } else {
                requireView().findViewById<NestedScrollView>(R.id.scrollview).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.my_music_will_be_content_text).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<Button>(R.id.authorize_button).visibility = View.VISIBLE
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.my_music_will_be_content_text).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.my_music_only_authorized_text).visibility = View.VISIBLE
        }
    }

    /**
     * Public, and RateViewAdapter is built with this fragment; it hides only the rate row and
     * leaves the other sections alone.
     */
    fun hideRateAppView() {
        requireView().findViewById<RecyclerView>(R.id.rate_app).visibility = View.GONE
    }

    /**
     * Builds a one-row list made of a rate card with an empty notification list followed by a
     * thick divider. The adapters are added in the same order as the items.
     */
    private fun configureRateAppView() {
        val mAdapter = MultiAdapter(1)
        mAdapter.addAdapter(RateViewAdapter(this))
        mAdapter.addAdapter(FatDividerMultiAdapter())

        val list = ArrayList<Any>()
        list.add(RateViewAdapter.NotificationList(emptyList()))
        list.add(FatDividerMultiAdapter.Divider.FAT)

        mAdapter.setItems(list)
        requireView().findViewById<RecyclerView>(R.id.rate_app).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rate_app).adapter = mAdapter
        // Visibility is only ever set to visible here; when the flag is off, the row keeps its
        // layout default.
        if (prefs.needToShowRateView) {
            requireView().findViewById<RecyclerView>(R.id.rate_app).visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Attaches an empty argument bundle, so the fragment needs no arguments to start.
         */
        fun newInstance(): FragmentMyMusic {
            val bundle = Bundle()
            val fragment = FragmentMyMusic()
            fragment.arguments = bundle
            return fragment
        }
    }
}
