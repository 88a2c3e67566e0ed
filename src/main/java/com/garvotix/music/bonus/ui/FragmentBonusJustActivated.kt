/*
 * Confirmation screen shown after a bonus is activated: it hides the host's close button, tells
 * the user when the next bonus can be activated, and finishes the host activity two seconds later.
 */
package com.garvotix.music.bonus.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvotix.music.R

class FragmentBonusJustActivated : Fragment() {

    companion object {
        private const val SHOW_ACTIVATION_MESSAGE_DELAY_MS = 2000L
        private const val NEXT_AVAILABLE_ACTIVATION_DAYS = 30
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bonus_just_activated, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the close button while the timed exit is pending.
        activity?.findViewById<ImageView>(tj.megamusic.R.id.cross)?.visibility = View.GONE
        // activity is read when the delay fires, so if the fragment is detached by then, nothing
        // is finished.
        Handler().postDelayed({ activity?.finish() }, SHOW_ACTIVATION_MESSAGE_DELAY_MS)
        // The format string receives NEXT_AVAILABLE_ACTIVATION_DAYS, so the text shows 30 days.
        this.view!!.findViewById<TextView>(R.id.next_bonus_textview).text =
                String.format(context!!.getString(R.string.bonus_you_can_activate_next_bonus_in_n_days), NEXT_AVAILABLE_ACTIVATION_DAYS)
    }
}
