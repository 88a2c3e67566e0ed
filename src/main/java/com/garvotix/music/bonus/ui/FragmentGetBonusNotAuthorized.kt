/*
 * Offers the bonus to a signed-out user. The button starts ActivityAuth, and the rules line
 * becomes a tappable link that opens the terms page in a browser, falling back to a toast when no
 * app can open it.
 */
package com.garvotix.music.bonus.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.ToastUtils

/** The bonus offer for a guest: signing in comes back to ActivityBonus, which then activates the bonus. */
class FragmentGetBonusNotAuthorized : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_get_bonus_not_authorized, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.get_bonus_button).setOnClickListener {
            // Started from the host activity rather than the fragment, so the sign-in result
            // arrives in the activity's onActivityResult with AUTH_FOR_BONUS_REQUEST.
            activity?.startActivityForResult(
                Intent(requireContext(), ActivityAuth::class.java),
                ActivityBonus.AUTH_FOR_BONUS_REQUEST
            )
        }
        val agreement1 = getString(R.string.bonus_continuing_you_agree_1)
        val agreement2 = getString(R.string.bonus_continuing_you_agree_2)
        // The two agreement strings go to LinkTextViewHelper.makeLink, and the lambda runs when
        // the link is tapped.
        LinkTextViewHelper.makeLink(requireContext(), requireView().findViewById(R.id.rules_textview), agreement1, agreement2) {
            val termsOfUseIntent = Intent(Intent.ACTION_VIEW)
            termsOfUseIntent.data = Uri.parse("https://music.operator.example/about/rules4g")
            try {
                // startActivity throws when no app handles ACTION_VIEW for the address, which
                // leads to the catch below.
                activity?.startActivity(termsOfUseIntent)
            } catch (e: Exception) {
                // Retry over plain http when the https link can't be opened
                termsOfUseIntent.data = Uri.parse("http://music.operator.example/about/rules4g")
                try {
                    activity?.startActivity(termsOfUseIntent)
                } catch (e: Exception) {
                    // Reached only when both the https and the http attempt throw.
                    ToastUtils.showToastBasedOnTheme(requireContext(), arrayListOf(getString(R.string.error_try_later)), Toast.LENGTH_LONG)
                }
            }
        }
    }
}
