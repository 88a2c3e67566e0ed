/*
 * Shows a list of selections, passed in through fragment arguments, in a recycler under a toolbar.
 * newInstance stores the list under the "selections" bundle key, and onViewCreated reads it back.
 * It then wraps the whole list as one SelectionsList item inside a MultiAdapter that holds a
 * PeopleSelectionsAdapter. The toolbar menu opens settings and its navigation icon goes back. A
 * bottom stub copies the player view's visibility, and scroll deltas are handed to the network
 * helper.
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
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.people.adapter.PeopleSelectionsAdapter

import org.koin.android.ext.android.inject

class FragmentPeopleSelections : Fragment() {
    private val themeUtils: ThemeUtils by inject()
    private val networkUtils: NetworkUtils by inject()
    private val navigation: Navigation by inject()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.screen_people_selections)
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_item_settings)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            navigation.showSettings()
            // Returning false reports the menu click as not handled.
            false
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        val adapter = MultiAdapter(1)
        adapter.addAdapter(PeopleSelectionsAdapter())

        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        // The key has to match the one newInstance writes. If the arguments or the list are
        // missing, the adapter's items are left untouched.
        val trackList = arguments?.getParcelableArrayList<Selection>("selections")
        if (trackList != null) {
            // The entire list becomes a single adapter item, so the sub-adapter renders every
            // selection from that one entry.
            adapter.items = listOf(PeopleSelectionsAdapter.SelectionsList(trackList))
        }


        //players
        requireView().findViewById<LinearLayout>(R.id.player_stub).visibility =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE

        //internet mode message while scrolling
        requireView().findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only the vertical delta is passed on; dy is positive when scrolling down and
                // negative when scrolling up.
                networkUtils.showInternetModeMessage(dy)
            }
        })
    }

    companion object {
        fun newInstance(trackList: List<Selection>): FragmentPeopleSelections {
            val args = Bundle()
            // The list is copied into an ArrayList because putParcelableArrayList accepts only
            // that type.
            args.putParcelableArrayList("selections", ArrayList(trackList))
            val fragment = FragmentPeopleSelections()
            fragment.arguments = args
            return fragment
        }
    }
}
