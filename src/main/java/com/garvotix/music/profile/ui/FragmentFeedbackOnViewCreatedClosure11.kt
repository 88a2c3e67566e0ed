/*
 * Shows each FeedbackState from VmFragmentFeedback on the feedback screen's views, acting as the
 * Observer that receives those states. Each branch looks up the progress bar, send button, status
 * text and done panel in the fragment's view and sets them together. SENDING and DONE also hide
 * the keyboard, and DONE closes the fragment after a delay.
 */
package com.garvotix.music.profile.ui

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.profile.vm.VmFragmentFeedback
import com.google.android.material.appbar.AppBarLayout

/**
 * Keeps the fragment whose views are changed; every state branch reads feedback.view with !!, so a
 * state must only arrive while that view exists.
 */
class FragmentFeedbackOnViewCreatedClosure11(
        private val feedback: FragmentFeedback
) : Observer<VmFragmentFeedback.FeedbackState?> {

    override fun onChanged(event: VmFragmentFeedback.FeedbackState?) {
        // A null state is ignored and the views keep their current look.
        event?.let {
            when (event) {
                // NOT_READY and READY differ only in the send button's alpha (0.5 dimmed versus 1
                // full); neither touches the status text.
                VmFragmentFeedback.FeedbackState.NOT_READY -> {
                    feedback.view!!.findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                    feedback.view!!.findViewById<LinearLayout>(R.id.send_button).alpha = 0.5F
                    feedback.view!!.findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                }
                VmFragmentFeedback.FeedbackState.READY -> {
                    feedback.view!!.findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                    feedback.view!!.findViewById<LinearLayout>(R.id.send_button).alpha = 1F
                    feedback.view!!.findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                }
                // SENDING leaves the button alpha as the previous state set it and swaps the
                // status label for the sending message.
                VmFragmentFeedback.FeedbackState.SENDING -> {
                    feedback.hideKeyboard()

                    feedback.view!!.findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.VISIBLE
                    feedback.view!!.findViewById<TextView>(R.id.send_button_status).setText(R.string.feedback_is_being_sent)

                    feedback.view!!.findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                }
                // DONE clears the status, shows the done panel and hides the app bar, so only the
                // confirmation stays visible until the fragment closes.
                VmFragmentFeedback.FeedbackState.DONE -> {
                    feedback.view!!.findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                    feedback.view!!.findViewById<TextView>(R.id.send_button_status).text = ""
                    feedback.view!!.findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.VISIBLE
                    feedback.hideKeyboard()
                    feedback.view!!.findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
                    // The no-argument Handler posts to the calling thread's looper, so close()
                    // runs 3000 ms (3 seconds) after DONE arrives.
                    Handler().postDelayed({ feedback.close() }, 3000)
                }
                // ERROR puts the button back to the READY look and clears the status text.
                VmFragmentFeedback.FeedbackState.ERROR -> {
                    feedback.view!!.findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                    feedback.view!!.findViewById<LinearLayout>(R.id.send_button).alpha = 1F
                    feedback.view!!.findViewById<TextView>(R.id.send_button_status).text = ""
                    feedback.view!!.findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                    // The toast shows the enum constant's name, so the user sees the text "ERROR".
                    Toast.makeText(feedback.context, event.name, Toast.LENGTH_SHORT).show()
                }
                else -> {
                }
            }
        }
    }
}
