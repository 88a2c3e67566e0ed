package com.garvotix.music

import android.app.job.JobScheduler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvotix.music.core.data.DataUpdaterService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Lets the main looper and the app's background work run until [done] holds (or the time is up); the looper's clock
 * moves on as the time does, for the work that waits on it (the player's thread buffering a stream).
 */
fun AppRun.until(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (done()) return true
        // Checked after done(), so a condition that is met on the last pass still counts.
        if (System.currentTimeMillis() > end) return false
        // The real sleep gives background threads time to run, and the looper's clock then moves
        // on by the same 20 ms.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Runs the jobs handed to the job scheduler (see [AppRun.runJobs]); false if the data updater was not among them. */
fun AppRun.runUpdater(): Boolean {
    val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)
    // When the updater is not pending, nothing runs and the other jobs stay pending.
    if (scheduler.allPendingJobs.none { it.service.className == DataUpdaterService::class.java.name }) return false
    runJobs()
    return true
}

/** The texts that [view] shows, in order. */
fun AppRun.texts(view: View): List<String> = when {
    // Hidden or gone views give no text, and neither do their children.
    view.visibility != View.VISIBLE -> emptyList()
    // Blank texts are left out.
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
