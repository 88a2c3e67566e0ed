/*
 * Tests the full player of ViewPlayerNew. fullPlayer signs in, opens album 10, sets repeat ONE,
 * taps the first track and pauses it. It then taps the mini player's button and waits for the
 * MotionLayout to settle in large_base. Each test acts on the expanded player. A like reaches the
 * database. Back collapses the player to small and leaves the album underneath. The menu's lyrics
 * dialog shows the track's words.
 */
package com.garvotix.music.core.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerTest
import com.garvotix.music.core.player.PlayerTest.Companion.controller
import com.garvotix.music.until
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The full player over the main screen: opened from the mini player, its like, its menu's lyrics, and back. */
@RunWith(RobolectricTestRunner::class)
class ViewPlayerNewTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /** Waits for the player's [state]; MotionLayout moves on as it is drawn, and nothing draws under Robolectric but this. */
    private fun reach(motion: MotionLayout, state: Int) {
        // A 1x1 bitmap is enough: draw is called only to move the transition on, and no pixels are
        // read.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Progress of 0 or 1 means the transition has come to rest, not just passed the state id
        // on its way.
        assertTrue("the player's state", AppRun.until { motion.draw(canvas); motion.currentState == state && motion.progress in listOf(0f, 1f) })
    }

    /** Plays the album's first track (it has lyrics) and opens the full player with the mini player's button. */
    private fun fullPlayer(phone: String): ActivityMain {
        val main = PlayerTest.launchSignedIn(phone, subscribed = true)
        PlayerTest.navigation.showAlbum(10)
        // Repeat ONE keeps the first track current; that is id 100, the one the like test checks.
        controller.orderController.setRepeat(PlayerRepeat.ONE)
        PlayerTest.tapTrack(main, FragmentAlbum::class.java, 0)
        controller.pause()
        // The MotionLayout is the player view's first child, and its state ids are the ones reach
        // compares.
        val motion = main.findViewById<ViewPlayerNew>(R.id.player_view).getChildAt(0) as MotionLayout
        main.findViewById<View>(R.id.player_up_down).performClick()
        reach(motion, R.id.large_base)
        return main
    }

    @Test
    fun aLikeInTheFullPlayerLikesTheTrack() {
        // Each test signs in with its own account number.
        val main = fullPlayer("998900000611")
        main.findViewById<View>(R.id.player_large_like).performClick()
        assertTrue("the like", AppRun.until { DB.instance().isTrackLiked(100) })
    }

    @Test
    fun backClosesTheFullPlayerBeforeTheScreenUnderIt() {
        val main = fullPlayer("998900000613")
        // Back must collapse the player first; the album fragment still in the container shows the
        // press went no further.
        main.onBackPressed()
        reach(main.findViewById<ViewPlayerNew>(R.id.player_view).getChildAt(0) as MotionLayout, R.id.small)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is FragmentAlbum)
    }

    @Test
    fun theMenuShowsTheLyricsOfTheCurrentTrack() {
        val main = fullPlayer("998900000612")
        main.findViewById<View>(R.id.player_large_btn_menu).performClick()
        // The menu's view exists only once the fragment is created, so the test waits for it
        // before looking up lyrics_container.
        assertTrue("the menu", AppRun.until { main.supportFragmentManager.findFragmentByTag("BottomMenuFragment")?.view != null })
        main.supportFragmentManager.findFragmentByTag("BottomMenuFragment")!!.requireView().findViewById<View>(R.id.lyrics_container).performClick()
        // The lyrics open in a dialog; waits until the latest dialog holds the lyrics view.
        assertTrue("the lyrics", AppRun.until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lyrics) != null })
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lyrics).text.toString()
        // The text is passed as the message, so a failure shows what the dialog held.
        assertTrue(text, text.contains("Granite Morning") && text.contains("the owls are awake"))
    }
}
