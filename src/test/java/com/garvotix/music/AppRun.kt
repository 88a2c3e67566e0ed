package com.garvotix.music

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import androidx.core.app.JobIntentService
import android.os.Looper
import backend.Backend
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the program as the system would: the manifest's LAUNCHER activity with the real App, then each activity it starts. */
object AppRun {

    /** The backend stand-in, with the app's settings pointed at it; call it before the App starts (@BeforeClass). */
    fun backend(): Backend = DataTestEnv.backend

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Drops what an earlier test's App left in the process-wide singletons (the database and its context,
     * JobIntentService's enqueuers), so that a test runs as a new process would; Robolectric keeps statics from test to test.
     */
    fun fresh() {
        DB.context = RuntimeEnvironment.getApplication()
        // Clears the private static instance, so the next database access builds it against this
        // test's application.
        DB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        // Work items kept by an earlier test would otherwise run in this one.
        JobWork.kept.clear()
    }

    /** Starts the launcher and follows the activities it opens; gives them in order, the last on top. */
    fun launch(): List<Activity> {
        fresh()
        val app = RuntimeEnvironment.getApplication()
        val chain = mutableListOf(start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        while (true) {
            // Searches from the top activity down for one that started another. Reading
            // nextStartedActivity consumes it, so no intent is followed twice, and the loop ends
            // when none is left.
            val next: Intent = chain.asReversed().firstNotNullOfOrNull { shadowOf(it).nextStartedActivity } ?: break
            chain += start(next)
        }
        return chain
    }

    /** Runs the work handed to the job scheduler, as the system would (each JobIntentService once, or once a kept work item: see [JobWork]), and clears it. */
    fun runJobs() {
        val app = RuntimeEnvironment.getApplication()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // onHandleWork is called directly by reflection, without the service's own enqueue path.
        val handle = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        handle.isAccessible = true
        for (job in scheduler.allPendingJobs) {
            // Cancelled first, so the scheduler is empty afterwards; jobs that the work schedules
            // anew stay pending for the next call.
            scheduler.cancel(job.id)
            val type = Class.forName(job.service.className).asSubclass(JobIntentService::class.java)
            // Without kept items, the service gets one plain intent naming its own class.
            val works = JobWork.kept.filter { it.first == job.id }.map { it.second }.ifEmpty { listOf(Intent(app, type)) }
            JobWork.kept.removeAll { it.first == job.id }
            val service = Robolectric.buildService(type).create().get()
            works.forEach { handle.invoke(service, it) }
        }
        idle()
    }

    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }
}
