/*
 * Checks the app's access rules against the server for a signed-in user without a subscription and
 * for one whose subscription is active. Auth answers the permission questions locally. The backend
 * decides whether a track URL is given. A local broadcast asks for the sign-in screen.
 */
package com.garvotix.music.core.data.legacy.api

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthSubscriptionTest {

    /**
     * One phone for both tests, signed in fresh before each.
     */
    private val phone = "998907654321"

    @Before
    fun setUp() {
        DataTestEnv.start()
        DataTestEnv.signIn(phone)
    }

    @Test
    fun userWithoutSubscriptionIsRefusedPlayDownloadAndCollection() {
        val sent = mutableListOf<String>()
        // Records each action received on the local broadcast manager, so the test can see which
        // screen request was sent.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                sent += intent.action!!
            }
        }, IntentFilter("ACTION_SHOW_AUTH"))

        assertTrue(Auth.isAuth())
        // A signed-in user without a subscription may still change preferences, but is refused
        // play, download and collection.
        assertTrue(Auth.isAllowPreferences())
        assertFalse(Auth.isAllowPlay())
        assertFalse(Auth.isAllowDownload())
        assertFalse(Auth.isAllowCollection())
        Auth.performActionForAllowPlay()
        // The broadcast is delivered through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ACTION_SHOW_AUTH"), sent)
        try {
            // The server refuses too: the call throws ApiErrorException with the ERROR_MESSAGE
            // code instead of returning a URL.
            API.getTrackURL(100)
            fail("the server gave a track to a user without a subscription")
        } catch (e: ApiErrorException) {
            assertEquals(API.ERROR_MESSAGE, e.errorcode)
        }
    }

    @Test
    fun activeSubscriptionFromServerAllowsPlay() {
        DataTestEnv.backend.activateSubscription(phone, "month")
        // Activating on the backend changes nothing locally until the status is fetched and handed
        // to Auth.
        Auth.setSubscriptionStatus(API.getSubStatus(), false)

        assertTrue(Auth.isAllowPlay())
        val audio = URL(API.getTrackURL(100)).readBytes()
        // The URL must serve real audio, and its first four bytes are the RIFF header of a WAV
        // file.
        assertEquals("RIFF", String(audio, 0, 4))
    }
}
