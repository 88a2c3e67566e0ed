package com.garvotix.music.recommendations.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.runUpdater
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ActivitySelectGenresTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    private fun items(recycler: RecyclerView, id: Int) =
        (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<View>(id) }

    @Test
    fun twoGenresAndOneArtistAreSavedAndReadBack() {
        val main = AppRun.launch()[1]
        assertTrue(AppRun.runUpdater())
        DataTestEnv.signIn("77010000301")
        KoinJavaComponent.get(Navigation::class.java).showSelectGenres()
        AppRun.idle()
        val select = AppRun.start(shadowOf(main).nextStartedActivity) as ActivitySelectGenres
        assertTrue(shadowOf(main).nextStartedActivity == null)
        val recycler = select.findViewById<RecyclerView>(R.id.recycler_view)

        assertTrue(AppRun.until { items(recycler, R.id.genre_item).size == 3 })
        items(recycler, R.id.genre_item).take(2).forEach { it.performClick() }
        select.findViewById<View>(R.id.select_button).performClick()

        assertTrue(AppRun.until { items(recycler, R.id.artist_item).isNotEmpty() })
        items(recycler, R.id.artist_item).first().performClick()
        select.findViewById<View>(R.id.select_button).performClick()
        assertTrue(AppRun.until { select.isFinishing })

        val saved = API.getPreferences()
        assertEquals(listOf(1, 2), saved.genreIds.sorted())
        assertEquals(1, saved.peopleIds.size)
    }

    @Test
    fun aGuestIsSentToSignIn() {
        val main = AppRun.launch()[1]
        KoinJavaComponent.get(Navigation::class.java).showSelectGenres()
        AppRun.idle()
        assertEquals(ActivityAuth::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
