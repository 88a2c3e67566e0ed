/*
 * Inflates a fixed layout without attaching it to the container; it has no state, arguments or
 * listeners.
 */
package com.garvotix.music.bonus.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvotix.music.R

/** Shown while the bonus status is being read. */
class FragmentBonusSplash : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bonus_splash, container, false)
    }
}
