package com.garvotix.music.people.ui

import android.view.View

import androidx.core.widget.NestedScrollView

import com.garvotix.music.R
import com.garvotix.music.core.ui.ViewLoadError
import com.facebook.shimmer.ShimmerFrameLayout

/**
 *
 * Runnable to show main content, remove no internet message if it is exist and stop shimmer
 *
 */
internal class FragmentPeopleShowContentRunnable(private val observer: FragmentPeopleOnViewCreatedClosure10): Runnable {
  override fun run(){
    // This runs 400 ms after READY. If the view was destroyed in the meantime, requireView would
    // throw, so it returns here.
    if (observer.fragment.view == null) return
    /*showing main*/
    observer.fragment.requireView().findViewById<NestedScrollView>(R.id.main)?.visibility = View.VISIBLE
    /*removing no internet connection view, stop shimmer*/
    observer.fragment.requireView().findViewById<ViewLoadError>(R.id.no_internet)?.hide()
    observer.fragment.requireView().findViewById<View>(R.id.shimmer)?.visibility = View.GONE
    // Each lookup uses ?. so a missing view is skipped instead of failing.
    observer.fragment.requireView().findViewById<View>(R.id.shimmer)?.findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)?.stopShimmerAnimation()
  }
}
