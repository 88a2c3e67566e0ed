package com.garvotix.music.people.ui

import android.view.View

/**
 *
 * Click listener for FragmentPeopleOnViewCreatedClosure15, there is no selection, do nothing
 *
 */
internal object FragmentPeopleOnViewCreatedClosure15x2: View.OnClickListener {
  /**
   * Set in place of the active listener when there are no selections.
   */
  override fun onClick(view: View?) = Unit
}
