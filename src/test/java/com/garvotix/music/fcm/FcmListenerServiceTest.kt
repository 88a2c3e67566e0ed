/*
 * Tests FcmListenerService by building it with Robolectric and calling its callbacks directly. A
 * notification message that names an album must post exactly one notification. Its content intent
 * must open ActivityMain on that album. The open must then be reported to the backend with the
 * message id. A new token must show up in a device.Register request once queued jobs run. Both
 * tests call AppRun.fresh first.
 */
package com.garvotix.music.fcm

import android.app.NotificationManager
import android.os.Bundle
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.core.ui.ActivityMain
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmListenerServiceTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @Test
    fun aPushMessageOpensTheAlbumItNames() {
        AppRun.fresh()
        val message = RemoteMessage(Bundle().apply {
            putString("google.message_id", "push-7")
            // RemoteMessage reads the gcm.n keys as notification fields, while type and data stay
            // in the data map.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New album")
            putString("gcm.n.body", "Listen now")
            putString("type", "openAlbum")
            putString("data", "11")
        })
        Robolectric.buildService(FcmListenerService::class.java).create().get().onMessageReceived(message)

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single fails unless exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        // savedIntent is the intent inside the PendingIntent, so starting it acts like tapping the
        // notification.
        val main = AppRun.start(shadowOf(notification.contentIntent).savedIntent) as ActivityMain
        AppRun.idle()

        val shown = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(shown is FragmentAlbum)
        // The data value 11 must arrive as the album id argument of the shown fragment.
        assertEquals(11, shown!!.requireArguments().getInt("KEY_ALBUM_ID"))
        Thread.sleep(500) // the opening is reported in the background
        assertTrue(AppRun.backend().requests().any { "push.Open" in it && "push-7" in it })
    }

    @Test
    fun aNewTokenIsRegisteredWithTheServer() {
        AppRun.fresh()
        Robolectric.buildService(FcmListenerService::class.java).create().get().onNewToken("token-9")
        // Runs the queued jobs before checking, since the token is not sent directly from
        // onNewToken.
        AppRun.runJobs()
        assertTrue(AppRun.backend().requests().any { "device.Register" in it && "pushToken=token-9" in it })
    }
}
