/*
 * Shows a fixed list of an artist's tracks that are handed in through the fragment arguments; it
 * loads nothing itself. newInstance packs the artist id and the tracks into a Bundle.
 * onViewCreated reads them back, stores both on the view model and gives the same list to the
 * adapter. A tap on a row sends that track to vm.play. The toolbar opens settings or goes back,
 * and every scroll step passes its vertical delta to networkUtils.
 */
package com.garvotix.music.people.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.people.vm.VmFragmentPeopleTracks
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

/**
 * All tracks of an artist ("all tracks" on the artist card); a tap plays the list from that track.
 */
class FragmentPeopleTracks : Fragment() {

    internal val vm: VmFragmentPeopleTracks by viewModelByClass(
        VmFragmentPeopleTracks::class,
        null,
        null,
        null,
        emptyParameterDefinition()
    )

    private val navigation: Navigation by inject()
    private val networkUtils: NetworkUtils by inject()

    /**
     * A null track is ignored, so a row without a track plays nothing.
     */
    private val adapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            track?.let { vm.play(it) }
        }
    })

    companion object {
        private const val KEY_PEOPLE_ID = "KEY_PEOPLE_ID"
        private const val KEY_TRACKS = "KEY_TRACKS"

        fun newInstance(peopleId: Int, tracks: List<Track>): FragmentPeopleTracks {
            val args = Bundle()
            args.putInt(KEY_PEOPLE_ID, peopleId)
            // The tracks are copied into an ArrayList because putParcelableArrayList takes that
            // type. Since they live in the arguments, the framework gives them back when it
            // recreates the fragment.
            args.putParcelableArrayList(KEY_TRACKS, ArrayList(tracks))
            val fragment = FragmentPeopleTracks()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.screen_people_tracks)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        toolbar.setOnMenuItemClickListener {
            navigation.showSettings()
            // Any menu item opens settings, and returning false reports the click as not consumed.
            false
        }
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // Without arguments, peopleId becomes null and the track list becomes empty, so the screen
        // shows an empty list instead of failing.
        vm.peopleId = arguments?.getInt(KEY_PEOPLE_ID)
        vm.tracks = arguments?.getParcelableArrayList<Track>(KEY_TRACKS) ?: emptyList()

        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
        adapter.setItems(vm.tracks)

        // The stub below the list takes the visibility of the activity's player view. If that view
        // is missing, the stub is GONE. It is read only once here, so later changes to the player
        // are not followed.
        requireView().findViewById<LinearLayout>(R.id.player_stub).visibility =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy is signed: it is positive while scrolling down and negative while scrolling
                // up, and it is passed on unchanged.
                networkUtils.showInternetModeMessage(dy)
            }
        })
    }
}
