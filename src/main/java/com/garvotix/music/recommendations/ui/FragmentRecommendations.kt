/*
 * Shows the recommendations screen as one list that combines eight section adapters in a single
 * MultiAdapter. The list is fed by LiveData from a view model shared with the host activity.
 * onViewCreated wires the settings menu, pull-to-refresh, the list and a shimmer placeholder, then
 * observes three streams. Full item lists replace the adapter contents, extra data is appended,
 * and the refreshing flag drives the swipe spinner. The shimmer runs until the first non-empty
 * list arrives, and each view creation records in prefs that the user has visited.
 */
package com.garvotix.music.recommendations.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvotix.music.R
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.RateViewAdapter
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.recommendations.adapter.RecommendationsAlbumsLargeMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsAlbumsSmallMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsPeoplesMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsSelectGenresMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsSelectionsMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsTracksMultiAdapter
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.facebook.shimmer.ShimmerFrameLayout
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentRecommendations : Fragment() {

    companion object {
        /**
         * Number of off-screen item views the RecyclerView keeps for rebinding without the
         * adapter; applied when the list is set up.
         */
        private const val recyclerCacheSize = 20

        /**
         * Always attaches an empty Bundle, so the arguments are never null.
         */
        fun newInstance() = FragmentRecommendations().apply {
            arguments = Bundle()
        }
    }

    /**
     * Koin's sharedViewModel scopes the view model to the activity, so its LiveData outlives this
     * fragment's view and can be shared with sibling fragments.
     */
    private val vm: VmFragmentRecommendations by sharedViewModel()
    private val navigation: Navigation by inject()
    private val networkUtils: NetworkUtils by inject()
    private val prefs: Prefs by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.fragment_recommendations, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Setup toolbar
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_item_settings)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            navigation.showSettings()
            // Every menu item opens settings; returning false reports the click as not consumed.
            false
        }
        
        // Setup refresher
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener { 
            // The spinner is not stopped here; it follows the isRefreshing value observed further
            // down.
            vm.refresh(true) 
        }
        
        // Setup RecyclerView
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setItemViewCacheSize(recyclerCacheSize)

        val ma = MultiAdapter(1).apply {
            addAdapter(RecommendationsPeoplesMultiAdapter())
            addAdapter(RecommendationsAlbumsLargeMultiAdapter())
            // Unlike the other section adapters, this one is given the fragment itself.
            addAdapter(RateViewAdapter(this@FragmentRecommendations))
            addAdapter(RecommendationsSelectGenresMultiAdapter())
            addAdapter(FatDividerMultiAdapter())
            addAdapter(RecommendationsAlbumsSmallMultiAdapter())
            addAdapter(RecommendationsTracksMultiAdapter())
            addAdapter(RecommendationsSelectionsMultiAdapter())
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = ma

        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Each scroll callback passes its vertical delta, including zero or negative
                    // values, to networkUtils, which decides on the message.
                    networkUtils.showInternetModeMessage(dy)
                }
            },
        )

        // Initialize shimmer layout
        val shimmerView = requireView().findViewById<View>(R.id.shimmer)
        // The placeholder animates from view creation until non-empty content arrives.
        shimmerView.findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).startShimmerAnimation()

        vm.items.observe(viewLifecycleOwner, { l ->
            ma.setItems(l)
            // The whole list is rebound because setItems replaces everything. An empty list clears
            // the rows but keeps the shimmer visible.
            ma.notifyDataSetChanged()

            if (l.isNotEmpty()) {
                // Hide the shimmer placeholder shortly after content arrives
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs 400 ms later, possibly after the view is destroyed, so it looks views
                    // up again through this.view with safe calls. If no view exists, nothing
                    // happens.
                    this.view?.findViewById<View>(R.id.shimmer)
                        ?.findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)?.stopShimmerAnimation()
                    this.view?.findViewById<View>(R.id.shimmer)?.visibility = View.GONE
                }, 400L)
            }
        })

        vm.dataToShowMore.observe(viewLifecycleOwner, { l ->
            if (l != null) {
                // Null emissions are skipped, and no notify call is made here after appending.
                ma.addData(l)
            }
        })

        vm.isRefreshing.observe(viewLifecycleOwner, { v ->
            if (v != null) {
                // Null values leave the spinner in its current state.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).setRefreshing(v)
            }
        })
        
        // The flag is set on every view creation, whether or not any data has loaded.
        prefs.setUserHasVisitedRecomOrSearch(true)
    }
}
