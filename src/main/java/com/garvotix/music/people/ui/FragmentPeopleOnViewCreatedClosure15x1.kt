package com.garvotix.music.people.ui

import android.view.View

/**
 *
 * Click listener for FragmentPeopleOnViewCreatedClosure15, go to show all selections
 *
 */
internal class FragmentPeopleOnViewCreatedClosure15x1(private val observer: FragmentPeopleOnViewCreatedClosure15, private val selections: List<*>): View.OnClickListener {

  /**
   * The list is cast to SelectionWithTracks without checking its elements.
   */
  override fun onClick(view: View) = observer.people.navigation.showPeopleSelections((selections as List<SelectionWithTracks>))
}
