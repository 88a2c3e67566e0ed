/*
 * Robolectric tests of a selection screen: its title and rows, a like seen by a later read, and
 * play from a row starting the player's queue at that track. open asks Navigation for a selection
 * by id, waits until ScreenRun reports a FragmentSelection with a view and its view model holds
 * tracks, and returns that fragment. ScreenRun.settle runs after each test.
 */
package com.garvotix.music.selection.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.ScreenRun
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentSelectionTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @After
    fun settle() = ScreenRun.settle()

    private fun open(selectionId: Int): FragmentSelection {
        val main = AppRun.launch()[1] as ActivityMain
        KoinJavaComponent.get(Navigation::class.java).showSelection(selectionId)
        var fragment: FragmentSelection? = null
        // The lambda both stores the shown fragment and tests it, so fragment holds the one that
        // passed.
        assertTrue(AppRun.until { fragment = ScreenRun.shown(main); fragment?.view != null })
        // Tracks are awaited so that callers can read the rows and the view model at once.
        assertTrue(AppRun.until { fragment!!.vm.tracks.value!!.isNotEmpty() })
        return fragment!!
    }

    @Test
    fun selectionByIdShowsItsTitleAndTracks() {
        val selection = open(20)
        val view = selection.requireView()
        assertEquals("Утренний рок", view.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(listOf("Granite Morning", "Wings Over Town", "Paper Sky"),
            ScreenRun.rowTexts(view.findViewById<RecyclerView>(R.id.recycler_view), R.id.title))
    }

    @Test
    fun likeIsSeenByTheNextRead() {
        ScreenRun.subscribe("77010000901")
        val selection = open(21)
        assertFalse(selection.vm.isCurrentSelectionLiked())
        selection.requireView().findViewById<android.view.View>(R.id.btn_like).performClick()
        // The like is awaited in the local DB; open(21) then builds a new screen whose view model
        // must report it.
        assertTrue(AppRun.until { DB.instance().isSelectionLiked(21) })
        assertTrue(open(21).vm.isCurrentSelectionLiked())
    }

    @Test
    fun playFromATrackStartsTheQueueThere() {
        ScreenRun.subscribe("77010000902")
        val list = open(20).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Row 1 is the second track, id 110, of the queue 100, 110, 130.
        ScreenRun.rows(list)[1].performClick()
        // read at once: the stand-in's tracks last a moment and the player moves on by itself
        val order = ScreenRun.player().orderController
        assertEquals(110, order.currentPlayable().value!!.getId())
        assertEquals(listOf(100, 110, 130), order.currentList().value!!.map { it.getId() })
        // The queue is tagged with the list it came from: selection 20.
        assertEquals(ListInfo.Type.SELECTION, order.currentListInfo().value!!.type)
        assertEquals(20, order.currentListInfo().value!!.id)
    }
}
