/*
 * Robolectric tests of the screen for choosing genres and artists: a save that is read back and
 * turned into push topics, a failed save, and a guest sent to sign in. open runs the data updater,
 * signs a user in and asks Navigation for the screen, then starts by hand the activity the main
 * screen requested, since Robolectric only records started activities. shown waits until a list
 * has rows and its loader is hidden.
 */
package com.garvotix.music.recommendations.ui

import android.app.job.JobScheduler
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.fcm.TopicSubscriptionJobIntentService
import com.garvotix.music.runUpdater
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall 2000dp screen lets many rows be laid out at once, since rows() sees only the
 * RecyclerView's laid-out children.
 */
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

    /** The rows with view [id] once the screen's loading is over (its progress bar hidden). */
    private fun shown(select: ActivitySelectGenres, id: Int): List<View> {
        val recycler = select.findViewById<RecyclerView>(R.id.recycler_view)
        fun rows() = (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<View>(id) }
        assertTrue(AppRun.until { rows().isNotEmpty() && select.findViewById<View>(R.id.preloader).visibility == View.GONE })
        return rows()
    }

    /** A signed-in user opens the choice of genres after the data update. */
    private fun open(phone: String): ActivitySelectGenres {
        val main = AppRun.launch()[1]
        assertTrue(AppRun.runUpdater())
        DataTestEnv.signIn(phone)
        KoinJavaComponent.get(Navigation::class.java).showSelectGenres()
        AppRun.idle()
        return AppRun.start(shadowOf(main).nextStartedActivity) as ActivitySelectGenres
    }

    @Test
    fun twoGenresAndOneArtistAreSavedAndReadBackAndTheGenresBecomePushTopics() {
        val select = open("77010000301")
        val genres = shown(select, R.id.genre_item)
        // Three genre rows are expected; picking the first two gives genre ids 1 and 2 once saved.
        assertEquals(3, genres.size)
        genres.take(2).forEach { it.performClick() }
        // The first press moves on to artists; the second, after one artist is picked, saves and
        // closes the screen.
        select.findViewById<View>(R.id.select_button).performClick()

        shown(select, R.id.artist_item).first().performClick()
        select.findViewById<View>(R.id.select_button).performClick()
        assertTrue(AppRun.until { select.isFinishing })

        val saved = API.getPreferences()
        // Sorted, since the saved order need not follow the order of the clicks.
        assertEquals(listOf(1, 2), saved.genreIds.sorted())
        assertEquals(1, saved.peopleIds.size)

        // the saved genres become push topics: Firebase Messaging queues leaving every former language and genre
        // topic, then joining the current language and the saved genres
        val jobs = select.getSystemService(JobScheduler::class.java)
        // Saving schedules the topic job, which is checked as pending before AppRun.runJobs runs
        // it.
        assertTrue(jobs.allPendingJobs.any { it.service.className == TopicSubscriptionJobIntentService::class.java.name })
        AppRun.runJobs()
        val queue = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // endsWith allows earlier operations ahead in the queue; U! entries leave a topic and S!
        // entries join one.
        assertTrue(AppRun.until { queue.getString("topic_operation_queue", "")!!.endsWith("U!genre_18,S!lang_en,S!genre_1,S!genre_2,") })
        assertTrue(KoinJavaComponent.get(Prefs::class.java).isTopicSubscribed())
    }

    @Test
    fun aFailedSaveClosesTheScreenAndKeepsTheFormerChoice() {
        val select = open("77010000302")
        val backend = AppRun.backend()
        // Every user.SetPreferences call now answers with HTTP 500 and a server error.
        backend.failMethod("user.SetPreferences")
        try {
            shown(select, R.id.genre_item).first().performClick()
            select.findViewById<View>(R.id.select_button).performClick()
            assertTrue(AppRun.until { select.isFinishing })
        } finally {
            // Cleared in finally so that a failed assertion does not leave the failure on the
            // shared backend for later tests.
            backend.clearFailures()
        }
        // This new user had no genres before, so an empty list is still the stored result.
        assertTrue(API.getPreferences().genreIds.isEmpty())
    }

    @Test
    fun aGuestIsSentToSignIn() {
        val main = AppRun.launch()[1]
        KoinJavaComponent.get(Navigation::class.java).showSelectGenres()
        AppRun.idle()
        // A guest's request is turned into a start of ActivityAuth; component!! fails if the
        // Intent names no class.
        assertEquals(ActivityAuth::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
