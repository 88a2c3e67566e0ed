/*
 * Reacts to the theme switch: a change made by touch stores "dark" or "light" in prefs, logs an
 * analytics event, and recreates the activity after 300 ms so the new theme takes effect.
 */
package com.garvotix.music.profile.ui

import android.os.Handler
import android.widget.CompoundButton
import android.widget.Switch
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics

internal class FragmentUserProfileOnViewCreatedClosure10(private val profile: FragmentUserProfile) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val themeSwitch = profile.view!!.findViewById<Switch>(R.id.theme_switch)
        // isPressed is true only while the user is touching the switch, so setting its checked
        // state from code does not trigger this.
        if (themeSwitch.isPressed) {
            profile.prefs.theme = if (isChecked) "dark" else "light"
            Analytics.Settings.themeChanged()
            Handler().postDelayed({
                profile.activity?.recreate()
            }, 300)
        }
    }
}
