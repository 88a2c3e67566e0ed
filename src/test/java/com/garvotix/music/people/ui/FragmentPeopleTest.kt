/*
 * Opens an artist card with Navigation.showPeople and checks what it lists. It uses the ScreenRun
 * helpers to find the shown fragment and read row texts. open waits in two stages: first until
 * ScreenRun.shown returns a FragmentPeople with a view, then until its view model has loaded the
 * person. The tracks test plays the fourth row and checks the player's queue. ScreenRun.settle
 * runs after every test.
 */
package com.garvotix.music.people.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.ScreenRun
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentPeopleTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @After
    fun settle() = ScreenRun.settle()

    private fun open(main: ActivityMain, peopleId: Int): FragmentPeople {
        KoinJavaComponent.get(Navigation::class.java).showPeople(People.create(peopleId))
        var fragment: FragmentPeople? = null
        // shown is read again on every poll, since the fragment appears only after its transaction
        // runs; the var keeps the last value for the next step.
        assertTrue(AppRun.until { fragment = ScreenRun.shown(main); fragment?.view != null })
        // A view alone is not enough, because the card fills in only once vm.people has a value.
        assertTrue(AppRun.until { fragment!!.vm.people.value != null })
        return fragment!!
    }

    @Test
    fun artistShowsNameAlbumsAndTracks() {
        val main = AppRun.launch()[1] as ActivityMain
        val view = open(main, 1).requireView()
        assertEquals("The Granite Owls", view.findViewById<TextView>(R.id.title).text.toString())
        // Row texts come in display order: albums from the album item's title id, tracks from
        // title.
        assertEquals(listOf("Stone Songs", "Night Flight"),
            ScreenRun.rowTexts(view.findViewById(R.id.albums), R.id.item_recommendations_album_small_title))
        assertEquals(listOf("Granite Morning", "Quarry Road", "Cold River"),
            ScreenRun.rowTexts(view.findViewById(R.id.recycler_view), R.id.title))
    }

    @Test
    fun allTracksListsEveryTrackAndPlaysFromOne() {
        // Only this test subscribes, because only this one plays a track.
        ScreenRun.subscribe("77010001001")
        val main = AppRun.launch()[1] as ActivityMain
        open(main, 1).requireView().findViewById<View>(R.id.header_tracks).performClick()
        var tracks: FragmentPeopleTracks? = null
        assertTrue(AppRun.until { tracks = ScreenRun.shown(main); tracks?.view != null })
        val list = tracks!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("Granite Morning", "Quarry Road", "Cold River", "Wings Over Town", "Last Train"),
            ScreenRun.rowTexts(list, R.id.title))

        // Row 3 is the fourth track, Wings Over Town, whose id 110 is checked below.
        ScreenRun.rows(list)[3].performClick()
        // read at once: the stand-in's tracks last a moment and the player moves on by itself
        val order = ScreenRun.player().orderController
        assertEquals(110, order.currentPlayable().value!!.getId())
        // The queue holds every listed track in list order, ids 100 to 102 and then 110 and 111,
        // so playing one row queues the whole list.
        assertEquals(listOf(100, 101, 102, 110, 111), order.currentList().value!!.map { it.getId() })
    }

    @Test
    fun allSelectionsListsThem() {
        val main = AppRun.launch()[1] as ActivityMain
        val card = open(main, 1)
        // the card shows three; its header opens them all
        assertEquals(3, ScreenRun.rows(card.requireView().findViewById(R.id.selections)).size)
        card.requireView().findViewById<View>(R.id.header_selections).performClick()
        var all: FragmentPeopleSelections? = null
        assertTrue(AppRun.until { all = ScreenRun.shown(main); all?.view != null })
        assertEquals(listOf("Утренний рок", "Дорога в карьер", "Ночной поезд", "Холодная река"),
            ScreenRun.rowTexts(all!!.requireView().findViewById(R.id.recycler), R.id.title))
    }
}
