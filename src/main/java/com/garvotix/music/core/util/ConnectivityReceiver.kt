/*
 * Reacts to each connectivity broadcast by re-reading the network state, sending it on as a local
 * connected or disconnected broadcast and, when connected, starting both sync services.
 */
package com.garvotix.music.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.SyncService
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ConnectivityReceiver : BroadcastReceiver(), KoinComponent {
    private val networkUtils: NetworkUtils by inject()
    private val bm: LocalBroadcastManager by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // Refreshed first so isConnected reflects this broadcast rather than an earlier one.
        networkUtils.refreshStatus()
        if (networkUtils.isConnected) {
            bm.sendBroadcast(Intent(ACTION_CONNECTED))
            // The application context is passed because the receiver's context is valid only
            // during onReceive.
            LikesAndPlaylistsSyncService.startSync(context.applicationContext)
            SyncService.startSync(context.applicationContext)
        } else {
            bm.sendBroadcast(Intent(ACTION_DISCONNECTED))
        }
    }

    companion object {
        const val ACTION_CONNECTED = "ACTION_CONNECTED"
        const val ACTION_DISCONNECTED = "ACTION_DISCONNECTED"
    }
}
