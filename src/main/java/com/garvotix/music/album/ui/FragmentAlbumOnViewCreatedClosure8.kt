/*
 * Switches the album screen between three layers as the view model's load state changes: the
 * content scroll view, the no-internet error view and a shimmer placeholder. LOADING hides the
 * content, shows and starts the shimmer, and starts a performance trace. ERROR shows the error
 * view, stops the shimmer and stops the trace. READY stops the trace at once but swaps the content
 * in only after 400 ms on the main looper.
 */
package com.garvotix.music.album.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.album.vm.VmFragmentAlbum
import com.garvotix.music.core.analytics.PerformanceMeasurer
import com.garvotix.music.core.ui.ViewLoadError
import com.facebook.shimmer.ShimmerFrameLayout

internal class FragmentAlbumOnViewCreatedClosure8(private val album: FragmentAlbum) : Observer<VmFragmentAlbum.State> {
    override fun onChanged(state: VmFragmentAlbum.State?) {
        // A null state is ignored and leaves the views as they were.
        state?.let { s ->
            when (s) {
                VmFragmentAlbum.State.LOADING -> {
                                album.requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
                                album.requireView().findViewById<ViewLoadError>(R.id.no_internet).let { it.hide() }
                                album.requireView().findViewById<View>(R.id.shimmer).visibility = View.VISIBLE
                                album.requireView().findViewById<View>(R.id.shimmer).findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).startShimmerAnimation()
                                // The trace gets null when the fragment has no arguments, and 0
                                // when the key is absent.
                                PerformanceMeasurer.Traces.startFragmentAlbumLoading(album.arguments?.getInt("KEY_ALBUM_ID"))
                            }
                VmFragmentAlbum.State.ERROR -> {
                                album.requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
                                album.requireView().findViewById<ViewLoadError>(R.id.no_internet).let { it.show() }
                                album.requireView().findViewById<View>(R.id.shimmer).visibility = View.GONE
                                album.requireView().findViewById<View>(R.id.shimmer).findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).stopShimmerAnimation()
                                PerformanceMeasurer.Traces.stopFragmentAlbumLoading()
                            }
                VmFragmentAlbum.State.READY -> {
                    // The trace is stopped right after this post, so the 400 ms display delay is
                    // not counted in it.
                    Handler(Looper.getMainLooper()).postDelayed({
                                    // The view can be destroyed during the delay, and requireView
                                    // would throw without this check.
                                    if (album.view == null) return@postDelayed
                                    album.requireView().findViewById<NestedScrollView?>(R.id.main)?.visibility = View.VISIBLE
                                    album.requireView().findViewById<ViewLoadError?>(R.id.no_internet)?.let { it.hide() }
                                    album.requireView().findViewById<View?>(R.id.shimmer)?.visibility = View.GONE
                                    album.requireView().findViewById<View?>(R.id.shimmer)?.findViewById<ShimmerFrameLayout?>(R.id.shimmer_layout)?.stopShimmerAnimation()
                                }, 400)
                    PerformanceMeasurer.Traces.stopFragmentAlbumLoading()
                }
                }
        }
    }
}
