/*
 * Shows the music catalog as one vertical list that mixes several kinds of rows, with a shimmer
 * placeholder over it while content loads. The view model holds the rows. Each time it signals a
 * new item, the whole list is reloaded from vm.items() and redrawn. The placeholder is removed 400
 * ms after a signal arrives while the list is non-empty. The observer is registered before
 * loadData() starts the load, and scrolling passes the vertical offset to networkUtils.
 */
package com.garvotix.music.catalog.ui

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
import com.garvotix.music.R
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.catalog.adapter.CatalogRadioAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsCarouselAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsDayalbumAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsSliderRectAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsSliderSquareAdapter
import com.garvotix.music.catalog.vm.VmFragmentCatalog
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.RateViewAdapter
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.facebook.shimmer.ShimmerFrameLayout
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class FragmentCatalog : Fragment() {

    private val vm: VmFragmentCatalog by viewModel()

    /**
     * sharedViewModel scopes this to the host activity, so it is the same instance the activity's
     * other fragments receive.
     */
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()

    private val navigation: Navigation by inject()

    private val networkUtils: NetworkUtils by inject()

    companion object {

        // Number of off-screen row views the RecyclerView keeps ready without rebinding them.
        private const val recyclerCacheSize = 20

        // Attaches an empty argument bundle; this fragment reads no arguments.
        fun newInstance(): FragmentCatalog {
            val bundle = Bundle()
            val fragment = FragmentCatalog()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_catalog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.nav_catalog)
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_item_settings)
        // The listener ignores which item was tapped, so every menu item opens settings; returning
        // false reports the click as not consumed.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            navigation.showSettings()
            false
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setItemViewCacheSize(
            recyclerCacheSize
        )

        val adapter = MultiAdapter(1)
        adapter.addAdapter(CatalogSelectionsDayalbumAdapter())
        adapter.addAdapter(
            CatalogSelectionsCarouselAdapter()
        )
        adapter.addAdapter(RateViewAdapter(this))
        adapter.addAdapter(
            CatalogSelectionsSliderSquareAdapter()
        )
        adapter.addAdapter(
            CatalogSelectionsSliderRectAdapter()
        )
        adapter.addAdapter(FatDividerMultiAdapter())
        adapter.addAdapter(
            CatalogRadioAdapter()
        )
        adapter.addAdapter(CatalogNewsAdapter())
        // Seeds the list with whatever the view model already holds, so a recreated view shows
        // earlier rows before any new signal.
        adapter.setItems(vm.items())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<View>(R.id.shimmer).findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).startShimmerAnimation()
        // Bound to viewLifecycleOwner, so updates stop once this fragment's view is destroyed;
        // notifyDataSetChanged rebinds every row on each signal.
        vm.newItemInserted.observe(viewLifecycleOwner, {
            adapter.setItems(vm.items())
            adapter.notifyDataSetChanged()
            // Hide the loading placeholder shortly after the first items arrive
            if (vm.items().isNotEmpty())
                // A task is posted for each signal while items exist, so it can run several times;
                // later runs only hide an already hidden placeholder. getView() is re-read with
                // safe calls because the view may be gone when the 400 ms elapse.
                Handler(Looper.getMainLooper()).postDelayed({
                    getView()?.findViewById<View>(R.id.shimmer)?.findViewById<ShimmerFrameLayout>(
                        R.id.shimmer_layout
                    )?.stopShimmerAnimation()
                    getView()?.findViewById<View>(R.id.shimmer)?.visibility = View.GONE

                }, 400)
        })
        vm.loadData()
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // dy is the vertical scroll distance since the last callback, positive when
                    // scrolling down.
                    networkUtils.showInternetModeMessage(dy)
                }
            })
    }
}
