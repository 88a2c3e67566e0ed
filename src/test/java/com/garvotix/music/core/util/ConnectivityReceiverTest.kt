/*
 * Switches Robolectric's active network and sends the connectivity-change broadcast by hand. It
 * checks that the main screen shows the no-internet view while the network is gone. It then checks
 * that the screen hides it and shows the fragment container again once a connected Wi-Fi network
 * is set. Each broadcast is followed by idle so the receiver and the UI update run before the
 * checks.
 */
package com.garvotix.music.core.util

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.ui.ActivityMain
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ConnectivityReceiverTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @Test
    fun losingTheConnectionShowsTheNoInternetScreenAndRegainingItTheTab() {
        val app = RuntimeEnvironment.getApplication()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java) as ConnectivityManager)
        val main = AppRun.launch()[1] as ActivityMain
        val noInternet = main.findViewById<View>(R.id.no_internet)
        // Starts with a connection, so the no-internet view is hidden at first.
        assertEquals(View.GONE, noInternet.visibility)

        cm.setActiveNetworkInfo(null)
        // Sent through the application, so any receiver registered for this action gets it.
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        AppRun.idle()
        assertEquals(View.VISIBLE, noInternet.visibility)

        // A connected, available Wi-Fi network, so the app reads the connection as back.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        AppRun.idle()
        assertEquals(View.GONE, noInternet.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fragment_container).visibility)
    }
}
