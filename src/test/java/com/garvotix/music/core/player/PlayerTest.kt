/*
 * Checks playback as a user starts it, and holds the shared helpers used by the other player
 * tests. The companion launches and signs in, optionally with an active subscription. It also taps
 * a row in an opened track list, and reads the Koin player controller's queue and current id. One
 * test plays a radio station from the catalog and checks the small player. The other checks that a
 * user without a subscription is refused before any track URL is requested.
 */
package com.garvotix.music.core.player

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.selection.ui.FragmentSelection
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playback as its user starts it: a radio station from the catalog, shown in the player view. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Every test class in this package runs the same backend setup.
            AppRun.backend()
        }

        /**
         * Launches first, then signs in. When subscribed is true, it also activates the
         * subscription on the backend and hands the fetched status to Auth, since activation alone
         * does not change the local state.
         */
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

        /** Taps the row at [position] of the track list on the screen [screen] that was opened. */
        fun tapTrack(main: ActivityMain, screen: Class<*>, position: Int) {
            var list: RecyclerView? = null
            // Each poll looks up the fragment shown in the container, and takes its list only when
            // the fragment is of the wanted screen type. It scrolls once the adapter has more than
            // position items, and stops when the row's holder is bound.
            assertTrue("the tracks", AppRun.until {
                val shown = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
                list = shown?.takeIf { screen.isInstance(it) }?.view?.findViewById(R.id.recycler_view)
                if ((list?.adapter?.itemCount ?: 0) > position) list!!.scrollToPosition(position)
                list?.findViewHolderForAdapterPosition(position) != null
            })
            // The poll above proved the holder exists, so both !! hold unless the list changed in
            // between.
            list!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            AppRun.idle()
        }

        /**
         * These getters look the instance up in Koin on each access, so they follow any new
         * container that a later launch creates.
         */
        val controller: PlayerController get() = KoinJavaComponent.get(PlayerController::class.java)
        val navigation: Navigation get() = KoinJavaComponent.get(Navigation::class.java)
        /**
         * currentList().value!! throws if there is no list yet, so call it only after a track has
         * been queued.
         */
        fun queue() = controller.orderController.currentList().value!!.map { it.getId() }
        /**
         * Gives null when nothing is current.
         */
        fun current() = controller.orderController.currentPlayable().value?.getId()
    }

    private fun text(main: ActivityMain, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun radioStationPlaysFromTheCatalog() {
        val main = AppRun.launch()[1] as ActivityMain
        val catalog = main.findViewById<ViewGroup>(R.id.fragment_container)
        var station: View? = null
        // Polls until a radio title reading "Jazz Night" is found. While it is missing, each poll
        // scrolls the first RecyclerView under the container's first child by 400 pixels.
        assertTrue("the radio row", AppRun.until {
            station = find(catalog) { it.id == R.id.radio_title && (it as TextView).text == "Jazz Night" }
            // the row is further down the showcase
            if (station == null) (catalog.getChildAt(0) as? ViewGroup)?.let { find(it) { v -> v is RecyclerView } }?.scrollBy(0, 400)
            station != null
        })
        (station!!.parent as View).performClick()
        assertTrue("the stream", AppRun.until { controller.playerState.value == PlayerState.PLAYING })

        // The station's id, 2, is the current playable.
        assertEquals(2, current())
        assertEquals("Jazz Night", text(main, R.id.player_small_track))
        // For a station, the small player shows the radio section title where the people line
        // usually goes.
        assertEquals(main.getString(R.string.catalog_title_radio), text(main, R.id.player_small_people))
    }

    @Test
    fun userWithoutSubscriptionIsRefused() {
        val main = launchSignedIn("998900000602", subscribed = false)
        // Selection 20's list is opened, and its first row is tapped.
        navigation.showSelection(20)
        tapTrack(main, FragmentSelection::class.java, 0)
        assertTrue("the refusal", AppRun.until { controller.error.value == PlayerErrorType.NOT_AUTHORIZED })

        assertTrue(controller.playerState.value != PlayerState.PLAYING)
        // The refusal opens the sign-in activity.
        assertEquals(ActivityAuth::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The refusal happens locally: no track URL request ever reaches the backend.
        assertTrue(AppRun.backend().requests().none { it.contains("track.GetUrl") })
    }

    /**
     * Searches depth-first in pre-order, testing the root before its children, and returns the
     * first view that matches or null.
     */
    private fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }
}
