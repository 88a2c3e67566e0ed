package com.garvotix.music.fcm

import android.app.job.JobScheduler
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.recommendations.ui.ActivitySelectGenres
import com.garvotix.music.runUpdater
import com.garvotix.music.until
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The genres a user saves become push topics (Firebase Messaging keeps them in its queue of topic operations). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class TopicSubscriptionTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @Test
    fun savedGenresBecomeTopics() {
        val main = AppRun.launch()[1]
        assertTrue(AppRun.runUpdater())
        DataTestEnv.signIn("77010000311")
        KoinJavaComponent.get(Navigation::class.java).showSelectGenres()
        AppRun.idle()
        val select = AppRun.start(shadowOf(main).nextStartedActivity) as ActivitySelectGenres
        val recycler = select.findViewById<RecyclerView>(R.id.recycler_view)
        fun genres() = (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<View>(R.id.genre_item) }
        assertTrue(AppRun.until { genres().size == 3 && select.findViewById<View>(R.id.preloader).visibility == View.GONE })
        genres().take(2).forEach { it.performClick() }
        select.findViewById<View>(R.id.select_button).performClick()
        val jobs = select.getSystemService(JobScheduler::class.java)
        assertTrue(AppRun.until { jobs.allPendingJobs.any { it.service.className == TopicSubscriptionJobIntentService::class.java.name } })
        AppRun.runJobs()

        val queue = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // every former language and genre topic is left, then the current language and the saved genres are joined
        assertTrue(AppRun.until { queue.getString("topic_operation_queue", "")!!.endsWith("U!genre_18,S!lang_en,S!genre_1,S!genre_2,") })
        assertTrue(KoinJavaComponent.get(Prefs::class.java).isTopicSubscribed())
    }
}
