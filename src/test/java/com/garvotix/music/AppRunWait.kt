package com.garvotix.music

import android.app.job.JobScheduler
import android.content.ComponentName
import androidx.core.app.JobIntentService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvotix.music.core.data.DataUpdaterService
import org.robolectric.Robolectric

/** Lets the main looper and the app's background work run until [done] holds (or the time is up). */
fun AppRun.until(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Runs the data updater's pending job as the system's JobScheduler would; false if none was enqueued. */
fun AppRun.runUpdater(): Boolean {
    // JobIntentService keeps its enqueuer (and the JobScheduler it was made with) in a static map across runs
    val enqueuers = JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as Map<*, *>
    fun field(obj: Any, name: String): Any? = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
        .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == name } }.first().apply { isAccessible = true }.get(obj)
    val enqueuer = enqueuers.values.filterNotNull().firstOrNull {
        (field(it, "mComponentName") as ComponentName).className == DataUpdaterService::class.java.name
    } ?: return false
    val scheduler = field(enqueuer, "mJobScheduler") as JobScheduler
    val job = scheduler.allPendingJobs.firstOrNull { it.service.className == DataUpdaterService::class.java.name }
        ?: return false
    scheduler.cancel(job.id)
    val service = Robolectric.buildService(DataUpdaterService::class.java).create().get()
    DataUpdaterService::class.java.getDeclaredMethod("onHandleWork", android.content.Intent::class.java)
        .apply { isAccessible = true }.invoke(service, android.content.Intent())
    idle()
    return true
}

/** The texts that [view] shows, in order. */
fun AppRun.texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
