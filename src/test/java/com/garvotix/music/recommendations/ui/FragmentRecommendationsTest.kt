package com.garvotix.music.recommendations.ui

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.garvotix.music.runUpdater
import com.garvotix.music.texts
import com.garvotix.music.until
import org.junit.Assert.assertEquals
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

    private fun slugs(recycler: RecyclerView) =
        (recycler.adapter as MultiAdapter).items.filterIsInstance<ShowCaseData>().map { it.showCase?.slug }

    @Test
    fun theTabShowsTheStandInsShowcases() {
        val main = AppRun.launch()[1] as ActivityMain
        assertTrue(AppRun.runUpdater())
        main.findViewById<View>(R.id.nav_recommendations).performClick()
        AppRun.idle()
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(AppRun.until { slugs(recycler).containsAll(listOf("popular-albums", "maybe-like-it", "selections", "selected-genre")) })
        assertTrue(AppRun.texts(recycler).contains("Popular albums"))
    }

    @Test
    fun moreOpensTheWholeShowcase() {
        val main = AppRun.launch()[1] as ActivityMain
        assertTrue(AppRun.runUpdater())
        main.findViewById<View>(R.id.nav_recommendations).performClick()
        AppRun.idle()
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(AppRun.until { slugs(recycler).contains("maybe-like-it") })
        // the section's "more" button
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
            .putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, "maybe-like-it"))
        AppRun.idle()
        val more = main.supportFragmentManager.fragments.filterIsInstance<FragmentRecommendationsMore>().single()
        assertEquals(3, more.requireView().findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
    }
}
