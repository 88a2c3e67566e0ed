/*
 * Logout button handler that asks for confirmation in a dialog; only Yes logs the analytics event
 * and tells the view model to log out, while No just closes the dialog.
 */
package com.garvotix.music.profile.ui

import android.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.View
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics

internal class FragmentUserProfileOnViewCreatedClosure2(private val profile: FragmentUserProfile) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Wrapping the activity forces the light app style on the dialog.
        AlertDialog.Builder(ContextThemeWrapper(profile.activity, R.style.AppTheme_Light))
            .setTitle(R.string.logout)
            .setMessage(profile.getString(R.string.logout_confirmation))
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(profile.getString(R.string.yes)) { _, _ ->
                Analytics.Settings.logoutPressed()
                profile.vm.logout()
            }.show()
    }
}
