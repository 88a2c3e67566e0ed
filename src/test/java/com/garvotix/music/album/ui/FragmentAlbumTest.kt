/*
 * Robolectric tests for the album screen. Each test launches the main activity and asks the
 * Koin-provided Navigation to show an album. It then waits until the FragmentAlbum has a view and
 * checks both the view model's LiveData and the views. Backend failures injected by method name
 * drive the error and retry paths. clear() removes those failures and settles the screen after
 * each test, so a failure set in one test does not leak into the next.
 */
package com.garvotix.music.album.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.ScreenRun
import com.garvotix.music.core.player.ListInfo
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
class FragmentAlbumTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs once before any test in the class; the returned value is dropped, so only the
            // call's own effect matters here.
            AppRun.backend()
        }
    }

    @After
    fun clear() {
        // Failures persist on the shared backend, so they are cleared even when a test already
        // cleared them itself.
        AppRun.backend().clearFailures()
        ScreenRun.settle()
    }

    /**
     * A trackId of -1 is passed to showAlbum unchanged when the album is opened directly. The
     * fragment attaches asynchronously, so each pass of until looks it up again. The final !!
     * holds because until only succeeds once fragment?.view is non-null.
     */
    private fun open(albumId: Int, trackId: Int = -1): Pair<ActivityMain, FragmentAlbum> {
        // launch() returns an indexable result whose element at index 1 is taken as the main
        // activity.
        val main = AppRun.launch()[1] as ActivityMain
        KoinJavaComponent.get(Navigation::class.java).showAlbum(albumId, trackId)
        var fragment: FragmentAlbum? = null
        assertTrue(AppRun.until { fragment = ScreenRun.shown(main); fragment?.view != null })
        return main to fragment!!
    }

    @Test
    fun albumByIdShowsItsNameArtistAndTracks() {
        val (_, album) = open(10)
        // tracks.value!! assumes the LiveData already holds a list, possibly empty, before loading
        // finishes.
        assertTrue(AppRun.until { album.vm.tracks.value!!.isNotEmpty() })
        val view = album.requireView()
        assertEquals("Stone Songs", view.findViewById<TextView>(R.id.title).text.toString())
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Granite Morning", "Quarry Road", "Cold River"), ScreenRun.rowTexts(list, R.id.title))
        assertEquals(List(3) { "The Granite Owls" }, ScreenRun.rowTexts(list, R.id.artist))
        assertEquals(View.VISIBLE, view.findViewById<Button>(R.id.play_button).visibility)
    }

    @Test
    fun playingFromTheThirdTrackStartsThere() {
        // Playback in this test runs under a subscribed account, set up before the screen opens.
        ScreenRun.subscribe("77010000801")
        val (_, album) = open(10)
        assertTrue(AppRun.until { album.vm.tracks.value!!.isNotEmpty() })
        val list = album.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Row index 2 is the third track, so the player is expected on id 102 with the album (type
        // ALBUM, id 10) as its list.
        ScreenRun.rows(list)[2].performClick()
        AppRun.idle()

        val order = ScreenRun.player().orderController
        assertEquals(102, order.currentPlayable().value!!.getId())
        assertEquals(ListInfo.Type.ALBUM, order.currentListInfo().value!!.type)
        assertEquals(10, order.currentListInfo().value!!.id)
    }

    @Test
    fun loadErrorShowsRetryWhichLoadsTheAlbum() {
        // Only album.GetFull fails, so the first load of album 11 ends in State.ERROR.
        AppRun.backend().failMethod("album.GetFull")
        val (_, album) = open(11)
        assertTrue(AppRun.until { album.vm.state.value == com.garvotix.music.album.vm.VmFragmentAlbum.State.ERROR })
        val error = album.requireView().findViewById<View>(R.id.no_internet)
        assertEquals(View.VISIBLE, error.visibility)

        // The failure is lifted before pressing retry, so the second load succeeds and the error
        // view must go to GONE.
        AppRun.backend().clearFailures()
        error.findViewById<View>(R.id.load_error_retry).performClick()
        assertTrue(AppRun.until { album.vm.albumFull.value?.id == 11 })
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun anAlbumOpenedFromATrackWhoseAlbumIsNotFoundShowsRetry() {
        AppRun.backend().failMethod("album.GetByTrack")
        // Album id 0 with track 101 asks for the album through the track, and failing
        // album.GetByTrack must also end in the retry view.
        val (_, album) = open(0, 101)
        assertTrue(AppRun.until { album.vm.state.value == com.garvotix.music.album.vm.VmFragmentAlbum.State.ERROR })
        val error = album.requireView().findViewById<View>(R.id.no_internet)
        assertEquals(View.VISIBLE, error.visibility)
    }
}
