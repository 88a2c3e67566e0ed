package com.garvotix.music.mymusic.ui

import android.view.View
import com.garvotix.music.core.data.legacy.Auth

// Asks for the preferences permission when it has not been granted yet
internal object FragmentMyMusicOnViewCreatedClosure16 : View.OnClickListener {
    override fun onClick(v: View) {
        // Guard stops repeat taps from re-requesting once preferences are already allowed.
        if (!Auth.isAllowPreferences()) {
            Auth.performActionForAllowPreferences()
        }
    }
}
