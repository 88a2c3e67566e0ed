/*
 * Checks the catalog tab in Robolectric against the test backend, started once for the class. Each
 * test launches the app and reads the tab's RecyclerView through its MultiAdapter item list. Three
 * tests run the data updater first. The tests cover the loaded sections and their order, a tap on
 * a radio row that starts playback, the no-internet screen when every catalog method fails, and
 * the rate row whose "no" button opens the apologies screen and defers the row.
 */
package com.garvotix.music.catalog.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.catalog.adapter.CatalogRadioAdapter
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.RateViewAdapter
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.ui.FragmentApologies
import com.garvotix.music.core.vm.VmActivityMain
import com.garvotix.music.runUpdater
import com.garvotix.music.texts
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers give every test a 360dp by 2000dp screen, so the list lays out many rows before
 * any scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class FragmentCatalogTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs once before the class's tests, so all of them share one backend; a test that
            // fails methods on it must clear them itself.
            AppRun.backend()
        }
    }

    /** The catalog tab after the data updater's run, with every section loaded. */
    private fun catalog(): Pair<ActivityMain, RecyclerView> {
        // Index 1 of what launch returns is the main activity that all the tests here drive.
        val main = AppRun.launch()[1] as ActivityMain
        // The sections come only from the updater's run, so the wait below would fail without this
        // step.
        assertTrue(AppRun.runUpdater())
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the adapter holds both the news albums row and at least one shop window, so
        // no test reads a list that is still filling in.
        assertTrue(AppRun.until { items(recycler).any { it is CatalogNewsAdapter.AlbumsList } && items(recycler).any { it is ShopWindowWithItems } })
        return main to recycler
    }

    /**
     * The tab's adapter is always a MultiAdapter here, and its items list is the source of truth
     * for positions.
     */
    private fun items(recycler: RecyclerView): List<Any> = (recycler.adapter as MultiAdapter).items

    /** Scrolls the list to the first item of [type] and gives the view that shows it. */
    private fun show(recycler: RecyclerView, type: Class<*>): View {
        // indexOfFirst gives -1 when no item has the type, and then the holder lookup's !! below
        // fails the test.
        val position = items(recycler).indexOfFirst { type.isInstance(it) }
        recycler.scrollToPosition(position)
        // Idling lets the RecyclerView lay out after the scroll, otherwise the holder for the
        // position would not be bound yet.
        AppRun.idle()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun afterTheUpdateTheTabListsTheShopWindowsAndNews() {
        val (main, recycler) = catalog()
        // Shop windows must appear in exactly this order: slider, day album, carousel.
        assertEquals(listOf("selection_slider", "selection_day_album", "selection_carousel"),
            items(recycler).filterIsInstance<ShopWindowWithItems>().map { it.shopwindow.type })
        val news = AppRun.texts(show(recycler, CatalogNewsAdapter.AlbumsList::class.java))
        assertTrue(news.containsAll(listOf(main.getString(R.string.catalog_title_news), "Stone Songs", "Blue Hours", "Paper Sky")))
        // The news row must leave out this album even though the backend has it.
        assertTrue("Night Flight" !in news)
    }

    @Test
    fun aRadioTapPlaysTheStation() {
        val (_, recycler) = catalog()
        val row = show(recycler, CatalogRadioAdapter.RadioList::class.java)
        // The first child of the row's nested recycler is the first station, and its click starts
        // playback.
        row.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        AppRun.idle()
        val playing = KoinJavaComponent.get(PlayerController::class.java).orderController.currentPlayable().value
        assertEquals("Rock FM", (playing as Station).title)
    }

    @Test
    fun withTheBackendDownAndNoDataTheScreenShowsItsError() {
        val backend = AppRun.backend()
        // With the groups, radio and albums methods failing, the updater still finishes but leaves
        // the tab without data.
        listOf("selection.GetGroups", "radio.GetList", "catalog.GetAlbums").forEach { backend.failMethod(it) }
        try {
            val main = AppRun.launch()[1] as ActivityMain
            assertTrue(AppRun.runUpdater())
            AppRun.idle()
            assertEquals(VmActivityMain.Screen.NO_INTERNET, main.viewModel<VmActivityMain>().value.currentScreen.value)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_internet).visibility)
        } finally {
            backend.clearFailures()
        }
    }

    @Test
    fun theRateRowShowsAfterEnoughListeningAndItsNoOpensTheApologies() {
        val main = AppRun.launch()[1] as ActivityMain
        // The listened duration of 200, the 4 launches and the visited flag together meet the
        // conditions for the rate row, and they are set before the updater runs.
        val prefs = KoinJavaComponent.get(Prefs::class.java).apply {
            listenedTracksDuration = 200
            appLaunchesCount = 4
            setUserHasVisitedRecomOrSearch(true)
        }
        assertTrue(AppRun.runUpdater())
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(AppRun.until { items(recycler).any { it is RateViewAdapter.NotificationList } })
        // The "no" button is inside the rate row, so the row is scrolled into view first.
        show(recycler, RateViewAdapter.NotificationList::class.java).findViewById<View>(R.id.rate_button_no).performClick()
        AppRun.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is FragmentApologies)
        // Declining pushes the next show date past the current time.
        assertTrue(prefs.rateViewNextShowDate > System.currentTimeMillis()) // not shown again for a while
    }
}
