/*
 * Shows one of three sibling views for each loading state from the selection view model: the main
 * scroll content, the no-connection error view or the shimmer placeholder. LOADING and ERROR
 * switch visibility at once through the fragment's view. READY waits 400 ms on the main looper
 * before it reveals the content. LOADING starts the selection loading performance trace, and ERROR
 * and READY both stop it.
 */
package com.garvotix.music.selection.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.analytics.PerformanceMeasurer
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.selection.vm.VmFragmentSelection
import com.facebook.shimmer.ShimmerFrameLayout

internal class FragmentSelectionOnViewCreatedClosure7(private val selection: FragmentSelection) :
    Observer<VmFragmentSelection.State> {

    /**
     * A null state, or any value other than the three handled ones, goes to the empty else branch
     * and leaves every view as it was.
     */
    override fun onChanged(t: VmFragmentSelection.State?) {
        when (t) {
            VmFragmentSelection.State.LOADING -> {
                selection.view!!.findViewById<NestedScrollView>(R.id.main).visibility =
                    View.GONE
                selection.view!!.findViewById<ViewLoadError>(R.id.no_internet).hide()
                selection.view!!.findViewById<View>(R.id.shimmer).visibility =
                    View.VISIBLE

                // The shimmer view is looked up again here to reach its inner ShimmerFrameLayout,
                // whose animation runs only while the placeholder is visible.
                selection.view!!.findViewById<View>(R.id.shimmer)
                    .findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).startShimmerAnimation()

                // Passes null when the fragment has no arguments. Bundle.getInt returns 0 when the
                // bundle has no KEY_SELECTION_ID entry.
                PerformanceMeasurer.Traces.startFragmentSelectionLoading(
                    selection.arguments?.getInt(
                        "KEY_SELECTION_ID"
                    )
                )
            }
            // ERROR hides both the content and the placeholder, shows the error view and stops the
            // shimmer so that the hidden placeholder is not left animating.
            VmFragmentSelection.State.ERROR -> {
                selection.view!!.findViewById<NestedScrollView>(R.id.main).visibility =
                    View.GONE
                selection.view!!.findViewById<ViewLoadError>(R.id.no_internet).show()
                selection.view!!.findViewById<View>(R.id.shimmer).visibility = View.GONE

                selection.view!!.findViewById<View>(R.id.shimmer)
                    .findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).stopShimmerAnimation()

                PerformanceMeasurer.Traces.stopFragmentSelectionLoading()
            }
            VmFragmentSelection.State.READY -> {
                // The view may already be gone when the delayed reveal runs
                Handler(Looper.getMainLooper()).postDelayed({
                    // These lookups use safe calls, unlike the other branches, so each step does
                    // nothing if the view has been destroyed during the wait.
                    selection.view?.findViewById<NestedScrollView?>(R.id.main)?.visibility =
                        View.VISIBLE
                    selection.view?.findViewById<ViewLoadError?>(R.id.no_internet)?.hide()
                    selection.view?.findViewById<View?>(R.id.shimmer)?.visibility =
                        View.GONE

                    selection.view?.findViewById<View?>(R.id.shimmer)
                        ?.findViewById<ShimmerFrameLayout?>(R.id.shimmer_layout)
                        ?.stopShimmerAnimation()
                }, 400)

                // The trace stops as soon as READY arrives, before the posted reveal runs, so the
                // measured time leaves out the 400 ms delay.
                PerformanceMeasurer.Traces.stopFragmentSelectionLoading()
            }
            else -> {
            }
        }
    }
}
