/*
 * Shows one full list, picked by the VM's more type: each DataType branch sets the toolbar title,
 * installs a matching adapter and observes the VM's LiveData for that list. Track lists use
 * adapters whose tap plays the list from the tapped track. The listened-tracks branch appends page
 * after page, asking for the next one whenever the list cannot scroll further down. A second
 * scroll listener, added for every type, passes each scroll's dy to NetworkUtils.
 */
package com.garvotix.music.mymusic.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumAdapter
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.adapter.PlaylistLargeAdapter
import com.garvotix.music.core.adapter.SelectionRectListAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.mymusic.vm.VmFragmentMyMusic
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition
import java.util.concurrent.atomic.AtomicReference

/**
 * My Music's "show all": every item of the list whose "more" button was pressed (VmFragmentMyMusic.getMoreType()):
 * liked albums, artists, selections or tracks, the user's playlists, downloaded tracks, or the listened
 * tracks, which load page by page as the list scrolls to its end.
 */
class FragmentMyMusicMore : Fragment() {

    /**
     * Resolved with the owner given by FragmentMyMusicMoreSpecialInlinedSharedViewModelClosure.
     * The more type it returns is read once in onViewCreated, so it must already be set when this
     * view is created.
     */
    private val vm: VmFragmentMyMusic by viewModelByClass(
        VmFragmentMyMusic::class,
        null,
        null,
        FragmentMyMusicMoreSpecialInlinedSharedViewModelClosure(this),
        emptyParameterDefinition()
    )

    private val vmPlayer: VmActivityMainPlayer by viewModelByClass(
        VmActivityMainPlayer::class,
        null,
        null,
        FragmentMyMusicMoreSpecialInlinedSharedViewModelClosure2(this),
        emptyParameterDefinition()
    )

    private val navigation: Navigation by inject()
    private val networkUtils: NetworkUtils by inject()
    private val playerHelper: PlayerHelper by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The settings menu item is inflated into this screen's own toolbar, and a click on any of
        // its items opens the settings.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        // Returning false reports the menu click as not consumed.
        toolbar.setOnMenuItemClickListener {
            navigation.showSettings()
            false
        }
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(activity)

        // Any type outside these branches leaves the recycler without an adapter and the title
        // empty.
        when (vm.getMoreType()) {
            DataType.ALBUM -> {
                toolbar.setTitle(R.string.search_albums)
                val adapter = AlbumAdapter()
                recycler.adapter = adapter
                vm.albums.observe(viewLifecycleOwner, FragmentMyMusicMoreShowAlbumsClosure(adapter))
            }
            DataType.ARTIST -> {
                toolbar.setTitle(R.string.toolbar_title_artists)
                val adapter = PeopleLargeAdapter()
                recycler.adapter = adapter
                vm.people.observe(viewLifecycleOwner, FragmentMyMusicMoreShowPeopleClosure(adapter))
            }
            DataType.PLAYLIST -> {
                toolbar.setTitle(R.string.playlists)
                val adapter = PlaylistLargeAdapter()
                recycler.adapter = adapter
                vm.playlistInfo.observe(viewLifecycleOwner, FragmentMyMusicMoreShowPlaylistsClosure(adapter))
            }
            DataType.SELECTION -> {
                toolbar.setTitle(R.string.search_selections)
                val adapter = SelectionRectListAdapter()
                // The decoration comes from SelectionRectListAdapter's companion, so the same
                // object is added to every recycler that shows selections.
                recycler.addItemDecoration(SelectionRectListAdapter.itemDecoration)
                recycler.adapter = adapter
                vm.selections.observe(viewLifecycleOwner, FragmentMyMusicMoreShowSelectionsClosure(adapter))
            }
            DataType.LOADED_TRACKS -> {
                toolbar.setTitle(R.string.loaded_tracks)
                // The AtomicReference lets the adapter's tap callback reach the adapter itself.
                // The lambda given to tracksAdapter reads the reference, which is filled right
                // after construction.
                val adapter = AtomicReference<TrackLargeAdapter?>(null)
                adapter.set(tracksAdapter { adapter.get() })
                recycler.adapter = adapter.get()
                vm.loadedTracks.observe(viewLifecycleOwner, FragmentMyMusicMoreShowLoadedTracksClosure(adapter))
            }
            DataType.TRACK -> {
                toolbar.setTitle(R.string.search_tracks)
                val adapter = AtomicReference<TrackLargeAdapter?>(null)
                adapter.set(tracksAdapter { adapter.get() })
                recycler.adapter = adapter.get()
                // setItems is called with each whole list as it is emitted.
                vm.tracks.observe(viewLifecycleOwner, Observer<ArrayList<Track>> { adapter.get()?.setItems(it) })
            }
            DataType.LISTENED_TRACKS -> {
                toolbar.setTitle(R.string.listened_tracks)
                val adapter = AtomicReference<TrackLargeAdapter?>(null)
                adapter.set(tracksAdapter { adapter.get() })
                recycler.adapter = adapter.get()
                // Pages are appended with addItems; a null emission adds nothing.
                vm.listenedTracksMore.observe(viewLifecycleOwner, Observer<ArrayList<Track>> { page ->
                    if (page != null) adapter.get()?.addItems(page)
                })
                // the next page is asked for when the list's end comes into view
                recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // canScrollVertically(1) is false once the bottom is reached, or when the
                        // list is too short to scroll, so each such scroll event requests another
                        // page.
                        if (!recyclerView.canScrollVertically(1)) {
                            vm.getMoreListenedTracks()
                        }
                    }
                })
                // The listened-tracks data goes through clearMoreListenedTracks(true), and then
                // the first page is requested at once; later pages come from the listener above.
                vm.clearMoreListenedTracks(true)
                vm.getMoreListenedTracks()
            }
            else -> toolbar.title = ""
        }

        // Added for every type, including the else branch; dy is positive when scrolling down and
        // negative when scrolling up.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                networkUtils.showInternetModeMessage(dy)
            }
        })

        // the full player covers the bottom of the screen: keep room for it
        requireView().findViewById<LinearLayout>(R.id.player_stub).visibility =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE
    }

    /** A track list whose tap plays the whole list from that track. */
    private fun tracksAdapter(self: () -> TrackLargeAdapter?) = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        // The adapter is looked up through self at tap time, so a tap before it is set does
        // nothing. The index given is the tapped track's position in the adapter's items.
        override fun playTrack(track: Track?) {
            self()?.items?.let { playerHelper.playGeneric(it, it.indexOf(track)) }
        }
    })
}
