package com.garvotix.music.core.player

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.selection.ui.FragmentSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Playback as its user starts it: a track of an album or a selection, a radio station; the player view and the notification. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }

        /** Runs the main looper while the player's own thread loads and plays, until [done] holds. */
        fun waitFor(what: String, done: () -> Boolean) {
            repeat(200) {
                if (done()) return
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
            fail("waited in vain for $what")
        }

        fun launchSignedIn(phone: String, subscribed: Boolean): ActivityMain {
            val main = AppRun.launch()[1] as ActivityMain
            DataTestEnv.signIn(phone)
            if (subscribed) {
                AppRun.backend().activateSubscription(phone, "month")
                Auth.setSubscriptionStatus(API.getSubStatus(), false)
            }
            AppRun.idle()
            return main
        }

        /** Taps the row at [position] of the list of tracks on the screen [screen] that was opened. */
        fun tapTrack(main: ActivityMain, screen: Class<*>, position: Int) {
            var found: RecyclerView? = null
            waitFor("the tracks") {
                val shown = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
                found = shown?.takeIf { screen.isInstance(it) }?.view?.findViewById(R.id.recycler_view)
                (found?.adapter?.itemCount ?: 0) > position
            }
            val list = found!!
            list.scrollToPosition(position)
            AppRun.idle()
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            AppRun.idle()
        }

        val controller: PlayerController get() = KoinJavaComponent.get(PlayerController::class.java)
        val navigation: Navigation get() = KoinJavaComponent.get(Navigation::class.java)
        fun queue() = controller.orderController.currentList().value!!.map { it.getId() }
        fun current() = controller.orderController.currentPlayable().value?.getId()
    }

    private fun text(main: ActivityMain, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun albumTrackPlaysFromItsListAndTheNextFollowsOnEnd() {
        val main = launchSignedIn("998900000601", subscribed = true)
        navigation.showAlbum(10)
        tapTrack(main, FragmentAlbum::class.java, 1)

        assertEquals(listOf(100, 101, 102), queue())
        assertEquals(101, current())
        waitFor("playing") { controller.playerState.value == PlayerState.PLAYING && controller.player.currentPosition > 0 }
        assertTrue(AppRun.backend().requests().any { it.contains("track.GetUrl") && it.contains("trackId=101") })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.player_view).visibility)
        assertEquals("Quarry Road", text(main, R.id.player_small_track))

        waitFor("the next track") { current() == 102 }
        assertEquals(text(main, R.id.player_small_track), text(main, R.id.player_large_track))
        assertTrue(text(main, R.id.player_small_track) != "Quarry Road")
    }

    @Test
    fun userWithoutSubscriptionIsRefusedAndAskedToSignUp() {
        val main = launchSignedIn("998900000602", subscribed = false)
        navigation.showSelection(20)
        tapTrack(main, FragmentSelection::class.java, 0)
        waitFor("the refusal") { controller.error.value == PlayerErrorType.NOT_AUTHORIZED }

        assertTrue(controller.playerState.value != PlayerState.PLAYING)
        assertEquals(ActivityAuth::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(AppRun.backend().requests().none { it.contains("track.GetUrl") })
    }

    @Test
    fun radioStationPlaysFromTheCatalog() {
        val main = AppRun.launch()[1] as ActivityMain
        val catalog = main.findViewById<ViewGroup>(R.id.fragment_container)
        var station: View? = null
        waitFor("the radio row") {
            station = find(catalog) { it.id == R.id.radio_title && (it as TextView).text == "Jazz Night" }
            // the row is further down the showcase
            if (station == null) (catalog.getChildAt(0) as? ViewGroup)?.let { find(it) { v -> v is RecyclerView } }?.scrollBy(0, 400)
            station != null
        }
        (station!!.parent as View).performClick()
        waitFor("the stream") { controller.playerState.value == PlayerState.PLAYING }

        assertEquals(2, current())
        assertEquals("Jazz Night", text(main, R.id.player_small_track))
        assertEquals(main.getString(R.string.catalog_title_radio), text(main, R.id.player_small_people))
    }

    @Test
    fun fullPlayerButtonsMoveAlongTheQueueAndBackCollapsesIt() {
        val main = launchSignedIn("998900000604", subscribed = true)
        navigation.showAlbum(10)
        tapTrack(main, FragmentAlbum::class.java, 0)
        waitFor("playing") { controller.playerState.value == PlayerState.PLAYING }
        main.findViewById<View>(R.id.player_large_play).performClick()

        val view = main.findViewById<com.garvotix.music.core.ui.ViewPlayerNew>(R.id.player_view)
        view.toLarge()
        AppRun.idle()
        main.findViewById<View>(R.id.player_large_forward).performClick()
        AppRun.idle()
        assertEquals(101, current())
        assertEquals("Quarry Road", text(main, R.id.player_large_track))
        main.findViewById<View>(R.id.player_large_back).performClick()
        AppRun.idle()
        assertEquals(100, current())

        main.onBackPressed()
        AppRun.idle()
        assertTrue(!main.isFinishing)
    }

    @Test
    fun notificationShowsTheCurrentTrack() {
        val main = launchSignedIn("998900000605", subscribed = true)
        navigation.showAlbum(10)
        tapTrack(main, FragmentAlbum::class.java, 2)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val start = generateSequence { app.nextStartedService }.firstOrNull { it.component?.className == PlayerService::class.java.name }
        assertNotNull("the player service was not started", start)
        Robolectric.buildService(PlayerService::class.java, start).create().startCommand(0, 1)
        val nm = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitFor("the notification") { shadowOf(nm).getNotification(NotificationController.NOTIFICATION_ID) != null }

        val shown = shadowOf(nm).getNotification(NotificationController.NOTIFICATION_ID)
        assertEquals("Cold River", shown.extras.getCharSequence("android.title").toString())
    }

    private fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }
}
