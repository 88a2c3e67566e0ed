/*
 * Publishes one of three connection modes as LiveData: network missing, user-chosen offline mode,
 * or connected. The mode is computed at construction, again on each matching local broadcast, and
 * again on resume(). Each time, it is also sent to analytics. The broadcast receiver stays
 * registered until onCleared.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.NetworkUtils

import org.koin.standalone.KoinComponent

class VmNoInternet(val app: Application,
                   val bm: LocalBroadcastManager,
                   val networkUtils: NetworkUtils,
                   private val prefs: Prefs) : AndroidViewModel(app), KoinComponent {

    enum class ConnectionMode {CONNECTED, OFFLINE_MODE, NO_INTERNET}

    val internetMode = MutableLiveData<ConnectionMode>()

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            resetModeValue()
        }
    }

    init {
        // Sets a value before registering, so observers get a mode without waiting for a
        // broadcast.
        resetModeValue()
        val filter = IntentFilter()
        filter.addAction("ACTION_CONNECTED")
        filter.addAction("ACTION_DISCONNECTED")
        filter.addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        bm.registerReceiver(connectivityReceiver, filter)
    }

    override fun onCleared() {
        bm.unregisterReceiver(connectivityReceiver)
    }

    private fun resetModeValue() {
        internetMode.value = when {
            // A missing network comes first: with no connection the mode is NO_INTERNET even if
            // offline mode is on.
            !networkUtils.isConnected -> ConnectionMode.NO_INTERNET
            prefs.isOffline() -> ConnectionMode.OFFLINE_MODE
            else -> ConnectionMode.CONNECTED
        }
        // Analytics gets true for both OFFLINE_MODE and NO_INTERNET, along with whether the link
        // is over Wi-Fi.
        Analytics.GlobalEventProperties.setConnectionMode(
            internetMode.value != ConnectionMode.CONNECTED,
            networkUtils.isConnectedViaWifi)
    }

    fun resume() {
        // Refreshes networkUtils' status before the mode is recomputed from it.
        networkUtils.refreshStatus()
        resetModeValue()
    }

}
