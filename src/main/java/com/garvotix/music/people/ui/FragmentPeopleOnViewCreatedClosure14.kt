package com.garvotix.music.people.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Track

/**
 *
 * Observer for tracks, for more than 3 tracks provide link click to listening them
 *
 */
internal class FragmentPeopleOnViewCreatedClosure14(internal val fragment: FragmentPeople): Observer<List<Track>> {
  override fun onChanged(trackList: List<Track>?)  {
    when {
      // A null list throws here. Only more than three tracks, such as four, enable the link.
      trackList!!.size > 3 -> {
        /*setting alpha to show that this element is active*/
        fragment.requireView().findViewById<ImageView>(R.id.header_tracks_arrow).alpha = 0.5f
        fragment.requireView().findViewById<TextView>(R.id.header_tracks_more).alpha = 1f
        // The listener holds this list, so each new list replaces the earlier listener.
        fragment.requireView().findViewById<View>(R.id.header_tracks).setOnClickListener(FragmentPeopleTracksClick(this, trackList))
      }
      else ->{
        /*setting alpha to show that this element is inactive*/
        fragment.requireView().findViewById<ImageView>(R.id.header_tracks_arrow).alpha = 0f
        fragment.requireView().findViewById<TextView>(R.id.header_tracks_more).alpha = 0f
        // The no-op listener replaces any earlier active one, so a list that shrinks stops
        // navigation.
        fragment.requireView().findViewById<View>(R.id.header_tracks).setOnClickListener(FragmentPeopleNoTracksClick)
      }
    }
  }
}
