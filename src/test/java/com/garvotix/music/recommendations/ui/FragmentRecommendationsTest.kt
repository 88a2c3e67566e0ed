/*
 * Robolectric tests of the recommendations tab: after the data updater runs, the tab lists the
 * backend's showcases, and a showcase's more button opens a list that fetches its second page when
 * scrolled. feed launches the app, runs the updater, taps the tab and waits until a given slug is
 * listed, reading the slugs from the tab's MultiAdapter through slugs.
 */
package com.garvotix.music.recommendations.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.runUpdater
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
class FragmentRecommendationsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /**
     * Items that are not showcases map to null, so list positions still match adapter positions,
     * as moreLoadsTheSecondPage needs.
     */
    private fun slugs(recycler: RecyclerView) =
        (recycler.adapter as MultiAdapter).items.map { (it as? ShowCaseData)?.showCase?.slug }

    /** The recommendations tab after the data updater's run, once it lists [slug]. */
    private fun feed(slug: String): Pair<ActivityMain, RecyclerView> {
        val main = AppRun.launch()[1] as ActivityMain
        assertTrue(AppRun.runUpdater())
        main.findViewById<View>(R.id.nav_recommendations).performClick()
        AppRun.idle()
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(AppRun.until { slug in slugs(recycler) })
        return main to recycler
    }

    @Test
    fun afterTheUpdateTheTabShowsTheStandInsShowcases() {
        val (_, recycler) = feed("popular-albums")
        assertTrue(slugs(recycler).containsAll(listOf("maybe-like-it", "selections", "selected-genre")))
        assertTrue(AppRun.texts(recycler).contains("Popular albums"))
    }

    @Test
    fun moreLoadsTheSecondPage() {
        val (main, recycler) = feed("maybe-like-it")
        val position = slugs(recycler).indexOf("maybe-like-it")
        // Scrolled to first so that the row has a view holder; findViewHolderForAdapterPosition
        // gives null for a row not laid out, and !! then fails.
        recycler.scrollToPosition(position)
        AppRun.idle()
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.more_button).performClick()
        AppRun.idle()
        // single() fails unless exactly one such fragment is attached.
        val more = main.supportFragmentManager.fragments.filterIsInstance<FragmentRecommendationsMore>().single()
        val list = more.requireView().findViewById<RecyclerView>(R.id.recycler)
        // the first page has 10 of the showcase's 11 tracks; with its end on screen or scrolled to, the list asks for page 2
        assertTrue(AppRun.until { list.adapter!!.itemCount >= 10 })
        // Index 9 is the last row of a 10-row first page, which brings the list's end on screen.
        list.scrollToPosition(9)
        assertTrue(AppRun.until { list.adapter!!.itemCount == 11 })
        // At 10 per page, the 11 tracks make 2 pages, so the request with page=2 is the one that
        // fetched the last track.
        assertTrue(AppRun.backend().requests().any { it.contains("method=recommendation.GetPage") && it.contains("page=2") })
    }
}
