/*
 * Keeps a connectivity snapshot, taken at construction and on each refreshStatus call, and
 * combines it with the offline preference to decide whether to broadcast a scroll position
 * locally.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs

class NetworkUtils(val context: Context, val prefs: Prefs, val bm: LocalBroadcastManager) {

    companion object {
        val ACTION_SCROLL = "ACTION_SCROLL"
        val EXTRA_SCROLL_Y = "EXTRA_SCROLL_Y"
    }

    var isConnectedViaWifi: Boolean = false
        private set

    var isConnected: Boolean = false
        private set

    init {
        refreshStatus()
    }

    fun refreshStatus() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ani = cm.activeNetworkInfo
        // A null active network leaves both flags false. The flags keep their values until
        // refreshStatus runs again.
        isConnectedViaWifi = ani != null && ani.type == ConnectivityManager.TYPE_WIFI
        isConnected = ani?.isConnected ?: false
    }

    fun showInternetModeMessage(scrollY: Int) {
        val isOffline = prefs.isOffline

        // Broadcasts only when offline mode is on or there is no connection, and only for a
        // nonzero scrollY; scrollY = 0 sends nothing.
        if (isOffline || !isConnected) {
            if (scrollY != 0) {
                val intent = Intent(ACTION_SCROLL)
                intent.putExtra(EXTRA_SCROLL_Y, scrollY)
                bm.sendBroadcast(intent)
            }
        }
    }
}
