package com.garvotix.music.people.ui

import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.people.vm.VmFragmentPeople
import com.facebook.shimmer.ShimmerFrameLayout

/**
 *
 * Observer to listening people state live data
 * depending of value will be showing loading or error views for full screen
 *
 */
internal class FragmentPeopleOnViewCreatedClosure10(internal val fragment: FragmentPeople): Observer<VmFragmentPeople.State> {
  /**
   * A null state, or any state other than the three handled, leaves the views unchanged.
   */
  override fun onChanged(state: VmFragmentPeople.State?) {
    when (state) {
      VmFragmentPeople.State.LOADING -> {
        /*hiding main content*/
        fragment.requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
        /*hiding error message if it is*/
        fragment.requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
        /*showing shimmer*/
        fragment.requireView().findViewById<View>(R.id.shimmer).visibility = View.VISIBLE
        // The animation runs on the layout inside the shimmer view, not on the view itself.
        fragment.requireView().findViewById<View>(R.id.shimmer).findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).startShimmerAnimation()
      }
      VmFragmentPeople.State.ERROR -> {
        /*hiding main*/
        fragment.requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
        /*showing no internet connection view*/
        fragment.requireView().findViewById<ViewLoadError>(R.id.no_internet).show()
        /*removing shimmer*/
        fragment.requireView().findViewById<View>(R.id.shimmer).visibility = View.GONE
        // The animation is stopped as well as hidden when the error view is shown.
        fragment.requireView().findViewById<View>(R.id.shimmer).findViewById<ShimmerFrameLayout>(R.id.shimmer_layout).stopShimmerAnimation()
      }
      // Content appears 400 ms later on the main thread. The runnable must check that the fragment
      // view still exists by then.
      VmFragmentPeople.State.READY ->
        /*showing content with small delay*/
        Handler(Looper.getMainLooper()).postDelayed(FragmentPeopleShowContentRunnable(this), 400)
      else -> return
    }
  }
}
