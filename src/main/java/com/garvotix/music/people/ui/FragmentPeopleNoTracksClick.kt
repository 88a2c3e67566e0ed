package com.garvotix.music.people.ui

import android.view.View

/**
 *
 * Click listener for FragmentPeopleOnViewCreatedClosure14, doing nothing
 *
 */
internal object FragmentPeopleNoTracksClick: View.OnClickListener {
  /**
   * Set in place of the tracks listener when there are three or fewer tracks.
   */
  override fun onClick(view: View?) = Unit
}
