/*
 * Checks that the app reports a tapped track's start delay to the server once, and that a pause
 * and resume of the same track add no second report. The test signs in a subscriber, opens album
 * 10 and taps its second track with repeat-one set. It then runs the scheduled jobs and searches
 * the backend's request log.
 */
package com.garvotix.music.core.analytics

import com.garvotix.music.AppRun
import com.garvotix.music.JobWork
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.player.PlayerTest
import com.garvotix.music.core.player.PlayerTest.Companion.controller
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The time from a track's tap to its sound reaches the server (stat.PlayDelay). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobWork::class])
class DelayMonitoringTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @Test
    fun aTappedTracksDelayIsSent() {
        val main = PlayerTest.launchSignedIn("998900000701", subscribed = true)
        PlayerTest.navigation.showAlbum(10)
        // Repeat-one keeps the player on the tapped track, so no other track start produces a
        // delay of its own.
        controller.orderController.setRepeat(PlayerRepeat.ONE)
        // Position 1 of album 10 is track 101, the id the pattern below expects.
        PlayerTest.tapTrack(main, FragmentAlbum::class.java, 1)
        assertTrue("playing", AppRun.until { controller.playerState.value == PlayerState.PLAYING })
        // a pause and a resume of the same track are not a new delay
        controller.pause()
        controller.play()
        assertTrue("playing again", AppRun.until { controller.playerState.value == PlayerState.PLAYING })
        // The report is sent by a scheduled job, so nothing reaches the backend until the jobs
        // run.
        AppRun.runJobs()
        val sent = AppRun.backend().requests().filter { "stat.PlayDelay" in it }
        assertEquals(1, sent.size)
        val delay = Regex("trackId=101&delayMs=(\\d+)&connectionType=").find(sent[0])
        // The assertion message is the request itself, and the captured delay must parse as a
        // number above zero.
        assertTrue(sent[0], delay != null && delay.groupValues[1].toInt() > 0)
    }
}
