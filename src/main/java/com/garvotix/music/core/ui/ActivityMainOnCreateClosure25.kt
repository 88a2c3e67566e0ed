package com.garvotix.music.core.ui

import androidx.lifecycle.Observer
import com.garvotix.music.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ActivityMainOnCreateClosure25(private val activity: ActivityMain) : Observer<Boolean> {
    /**
     * The emitted value is ignored; each change only triggers a fresh read of the liked state.
     */
    override fun onChanged(liked: Boolean?) {
        // Runs on Main so the view lookup and setLiked happen on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val vpn = activity.findViewById<com.garvotix.music.core.ui.ViewPlayerNew>(R.id.player_view)
            // The liked state is read off the main thread, then applied to the player view.
            val isLiked = withContext(Dispatchers.IO) { activity.vmPlayer.isCurrentTrackLiked() }
            vpn.setLiked(isLiked)
        }
    }
}
