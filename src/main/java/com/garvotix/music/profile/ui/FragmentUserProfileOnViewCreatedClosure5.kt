/*
 * Language picker for the profile screen: a click shows a light-themed list of the flavor's
 * available languages, and choosing one stores it through the view model and recreates the
 * activity so the new language applies.
 */
package com.garvotix.music.profile.ui

import android.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Toast
import com.garvotix.music.R
import com.garvotix.music.core.data.FlavorConstants
import timber.log.Timber

internal class FragmentUserProfileOnViewCreatedClosure5(
    private val profile: FragmentUserProfile,
    private val view: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(
                profile.activity,
                R.style.AppTheme_Light
            )
        )
        val ctx = profile.requireContext()
        // Each entry is used as a pair: element 1 is the label shown in the list and element 0 is
        // the value passed to setLanguage, so list positions map directly back to entries.
        val languages = FlavorConstants.availableLanguages(ctx)
        builder.setTitle(R.string.user_profile_change_language)

        // add a list
        builder.setItems(languages.map { it[1] }
            .toTypedArray<CharSequence>()) { dialog, position ->
            // User clicked on an item
            try {
                profile.vm.setLanguage(view.context, languages[position][0])
                profile.activity?.recreate()
            } catch (e: IllegalArgumentException) {
                // If setLanguage throws IllegalArgumentException, the activity is not recreated;
                // the current language is toasted and the error logged.
                Toast.makeText(profile.requireContext(), profile.vm.language(), Toast.LENGTH_SHORT).show()
                Timber.e(e)
            }
        }

        // create and show the alert dialog
        builder.show()
    }
}
