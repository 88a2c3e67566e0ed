package com.garvotix.music.people.ui

import android.view.View

import com.garvotix.music.core.data.legacy.entity.Track

/**
 *
 * Click listener for FragmentPeopleOnViewCreatedClosure14, go to show all tracks of people
 *
 */
internal class FragmentPeopleTracksClick(private val observer: FragmentPeopleOnViewCreatedClosure14, private val tracks: List<Track>): View.OnClickListener {
  /**
   * If no people value is loaded yet, id 0 is sent along with the tracks.
   */
  override fun onClick(view: View) = observer.fragment.navigation.showPeopleTracks(observer.fragment.vm.people.value?.id ?: 0, tracks)
}
