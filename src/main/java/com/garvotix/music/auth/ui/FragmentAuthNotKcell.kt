/*
 * Shows the screen for a phone number that may not sign in because it is not a subscriber. It also
 * offers ways to go back, contact support or open the operator website. Navigation is injected
 * lazily through Koin. Both back controls hand control to the host activity. The build's company
 * constant decides whether the support link or the subscribe link is shown.
 */
package com.garvotix.music.auth.ui

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.util.Navigation
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentAuthNotKcell : Fragment(), KoinComponent {

    companion object {
        /**
         * The Bundle is empty, so arguments is non-null but carries no values.
         */
        fun newInstance(): FragmentAuthNotKcell {
            val args = Bundle()
            val fragment = FragmentAuthNotKcell()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Resolved lazily from Koin on first access, which happens only when the support link is
     * clicked.
     */
    private val nav: Navigation by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auth_not_kcell, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView() returns the view from onCreateView here; each call repeats the
        // findViewById lookup.
        requireView().findViewById<TextView>(R.id.auth_title).setText(R.string.auth_title_only_for_subscribers)
        // OR keeps the flags already set and adds underlining.
        requireView().findViewById<TextView>(R.id.support).paintFlags =
            requireView().findViewById<TextView>(R.id.support).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.support).setOnClickListener {
            nav.showFeedback()
        }

        // Does nothing if the fragment is already detached, since activity is then null.
        requireView().findViewById<ImageView>(R.id.auth_back_button).setOnClickListener {
            activity?.onBackPressed()
        }

        // Entering another phone means going back to the previous screen, the same as the back
        // arrow.
        requireView().findViewById<ImageView>(R.id.enter_another_phone).setOnClickListener {
            activity?.onBackPressed()
        }


        // Together with the block below, exactly one of the support and subscribe links is
        // visible, chosen by BuildConfig.COMPANY.
        if (BuildConfig.COMPANY == CompanyName.KCELL)
            requireView().findViewById<TextView>(R.id.support).visibility = View.GONE
        else
            requireView().findViewById<TextView>(R.id.support).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.become_subscriber).apply {
            if (BuildConfig.COMPANY == CompanyName.KCELL) {
                visibility = View.VISIBLE
            } else
                visibility = View.GONE
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // The operator name string fills the format argument of the title.
            text =
                getString(R.string.operator_subscriber_title, getString(R.string.operator_name))
        }
            .setOnClickListener {

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(FlavorConstants.operatorWebsite()))
                // Assignment replaces any flags rather than adding NEW_TASK to them.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // If no app can open the URL, or starting fails otherwise, the error is sent to
                // Crashlytics instead of crashing the screen.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
    }

}
