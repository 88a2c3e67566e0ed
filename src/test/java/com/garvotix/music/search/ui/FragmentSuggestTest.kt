/*
 * Robolectric tests of search: a query shows matching artists and albums, a show-all button loads
 * one category, an empty field shows top searches, and a query with no match shows an empty state.
 * openSearch signs a user in and taps the search item, submit types a query and fires the search
 * action, and block gathers the texts under one result block. The checks cover both the views and
 * the request lines the backend logged.
 */
package com.garvotix.music.search.ui

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.texts
import com.garvotix.music.until
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class FragmentSuggestTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /** A signed-in user on the main screen presses the search item. */
    private fun openSearch(phone: String): ActivityMain {
        val main = AppRun.launch()[1] as ActivityMain
        DataTestEnv.signIn(phone)
        main.findViewById<View>(R.id.nav_search).performClick()
        AppRun.idle()
        // Fails early if the tap put no FragmentSuggest on screen.
        assertTrue(main.supportFragmentManager.fragments.any { it is FragmentSuggest })
        return main
    }

    private fun submit(main: ActivityMain, query: String) {
        val edit = main.findViewById<EditText>(R.id.search_edittext)
        edit.setText(query)
        // Acts as if the keyboard's search key were pressed.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Looked up under search_result, so that a view with the same id elsewhere is not taken.
     */
    private fun block(main: ActivityMain, id: Int) = AppRun.texts(main.findViewById<View>(R.id.search_result).findViewById(id))

    @Test
    fun aQueryShowsTheMatchingArtistAndAlbums() {
        val main = openSearch("77010000401")
        submit(main, "h")
        assertTrue(AppRun.until { block(main, R.id.albums_block).contains("Blue Hours") })
        val albums = block(main, R.id.albums_block)
        // Names match when they contain h, whatever its case: Night Flight and Blue Hours do,
        // while Stone Songs and Paper Sky do not.
        assertTrue(albums.containsAll(listOf("Night Flight", "Blue Hours")) && "Stone Songs" !in albums && "Paper Sky" !in albums)
        assertTrue(block(main, R.id.people_block).containsAll(listOf("Artists", "The Granite Owls")))
        // The & after text=h pins the query to exactly h, since text=h alone would also match
        // longer queries.
        assertTrue(AppRun.backend().requests().any { it.contains("method=search.Search") && it.contains("text=h&") })
    }

    @Test
    fun showAllTracksListsThePageOfOneType() {
        val main = openSearch("77010000402")
        submit(main, "r")
        val more = main.findViewById<View>(R.id.search_result).findViewById<View>(R.id.tracks_block)
            .findViewById<View>(R.id.more_elements_button)
        assertTrue(AppRun.until { more.visibility == View.VISIBLE })
        more.performClick()
        AppRun.idle()
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<FragmentSearchMore>().single()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(AppRun.until { (list.adapter?.itemCount ?: 0) > 3 })
        assertTrue(AppRun.backend().requests().any {
            // The page asks for the track category alone, from offset 0, with at most 30 results.
            it.contains("method=search.Search") && it.contains("category=track") && it.contains("limit=30") && it.contains("offset=0")
        })
    }

    @Test
    fun anEmptyQueryShowsTheTopSearches() {
        val main = openSearch("77010000403")
        val top = main.findViewById<View>(R.id.search_top_result_container)
        assertTrue(AppRun.until { top.findViewById<RecyclerView>(R.id.search_top_result).adapter?.itemCount == 3 })
        // endsWith rather than contains keeps an id such as 1 from also matching a request for id
        // 12.
        assertTrue(listOf(FlavorConstants.ALBUMS_ID, FlavorConstants.TRACKS_ID, FlavorConstants.ARTISTS_ID).all { id -> AppRun.backend().requests().any { it.contains("method=recommendation.GetShowcase") && it.endsWith("id=$id") } })
    }

    @Test
    fun aQueryWithNoMatchShowsTheEmptyState() {
        val main = openSearch("77010000404")
        submit(main, "zzzq")
        val nothing = main.findViewById<View>(R.id.nothing_found_view)
        // zzzq is in no name, so the test waits for the empty-state view to appear.
        assertTrue(AppRun.until { nothing.visibility == View.VISIBLE })
    }
}
