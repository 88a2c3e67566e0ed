/*
 * Checks playback of album 10, whose tracks are 100, 101 and 102, started from its track list. The
 * tests cover the queue and current track, the PlayerService foreground notification, and how
 * forward, back, repeat and shuffle move through the queue. Each test signs in its own subscriber
 * phone and sets repeat-one before tapping, so the player stays on the tapped track. Helpers and
 * the controller come from PlayerTest's companion.
 */
package com.garvotix.music.core.player

import android.app.Notification
import android.view.View
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.core.player.PlayerTest.Companion.controller
import com.garvotix.music.core.player.PlayerTest.Companion.current
import com.garvotix.music.core.player.PlayerTest.Companion.queue
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An album's track played from its list: the queue, the current track, the playing state. */
@RunWith(RobolectricTestRunner::class)
class PlayerQueueTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @Test
    fun albumTrackPlaysFromItsList() {
        // Each test uses a different phone, so each one signs in as a separate user.
        val main = PlayerTest.launchSignedIn("998900000601", subscribed = true)
        PlayerTest.navigation.showAlbum(10)
        controller.orderController.setRepeat(PlayerRepeat.ONE) // the stand-in's tracks last seconds: stay on the one tapped
        // Position 1 is the album's second track, 101.
        PlayerTest.tapTrack(main, FragmentAlbum::class.java, 1)
        // The queue is the whole album in list order, not only the tapped track.
        assertEquals(listOf(100, 101, 102), queue())
        assertEquals(101, current())
        assertTrue("playing", AppRun.until { controller.playerState.value == PlayerState.PLAYING })
    }

    @Test
    fun theServiceNotificationShowsTheCurrentTrack() {
        val main = PlayerTest.launchSignedIn("998900000603", subscribed = true)
        PlayerTest.navigation.showAlbum(10)
        controller.orderController.setRepeat(PlayerRepeat.ONE) // the stand-in's tracks last seconds: stay on the one tapped
        PlayerTest.tapTrack(main, FragmentAlbum::class.java, 1)
        // Pausing stops playback from moving further while the service and buttons are checked.
        controller.pause()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Reads the started-service intents until it finds the one for PlayerService, skipping the
        // others. If none is there, the sequence ends at null and first() throws.
        val start = generateSequence { app.nextStartedService }.first { it.component?.className == PlayerService::class.java.name }
        // Robolectric does not run started services by itself, so this creates the service and
        // delivers the recorded start the way the system would.
        val service = Robolectric.buildService(PlayerService::class.java, start).create().startCommand(0, 1).get()
        assertTrue("the notification", AppRun.until { shadowOf(service).lastForegroundNotification != null })
        // The notification's title is track 101's name.
        assertEquals("Quarry Road", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun forwardBackRepeatAndShuffleFollowTheOrder() {
        val main = PlayerTest.launchSignedIn("998900000604", subscribed = true)
        PlayerTest.navigation.showAlbum(10)
        controller.orderController.setRepeat(PlayerRepeat.ONE)
        PlayerTest.tapTrack(main, FragmentAlbum::class.java, 1)
        controller.pause()
        // Every click is followed by idling, so the player has handled the press before the next
        // check.
        fun press(id: Int) = main.findViewById<View>(id).performClick().also { AppRun.idle() }

        // Under repeat-one, forward still moves from 101 to 102.
        press(R.id.player_large_forward)
        assertEquals(102, current())
        press(R.id.player_large_btn_tracklist_repeat) // one -> all: the last track goes on to the first
        press(R.id.player_large_forward)
        assertEquals(100, current())
        // With repeat-all, back from the first track wraps to the last, 102.
        press(R.id.player_large_back)
        assertEquals(102, current())
        press(R.id.player_large_btn_tracklist_repeat) // all -> none: the last track stays
        press(R.id.player_large_forward)
        assertEquals(102, current())

        press(R.id.player_large_btn_tracklist_shuffle) // the shuffled queue starts with the current track
        assertTrue("the shuffled queue", AppRun.until { queue()[0] == 102 }) // the player's thread sets the order
        // Shuffle only reorders the queue: the same three ids must still be present.
        assertEquals(listOf(100, 101, 102), queue().sorted())
        press(R.id.player_large_forward)
        // After a shuffle, forward follows the shuffled order to its second entry.
        assertEquals(queue()[1], current())
    }
}
