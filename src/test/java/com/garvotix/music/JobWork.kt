package com.garvotix.music

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/**
 * Robolectric's job scheduler, keeping the intent of each work item that a JobIntentService is handed (Robolectric's
 * own drops them); with it in a test's @Config(shadows), [AppRun.runJobs] runs each job with its intents.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false, minSdk = 26)
class JobWork : ShadowJobScheduler.ShadowJobSchedulerImpl() {

    /**
     * Keeps the job's id with the work item's intent before the superclass enqueues, since
     * Robolectric's own enqueue drops the intent.
     */
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        kept += job.id to work.intent
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * Shared by every instance; this class only ever appends to it.
         */
        val kept = mutableListOf<Pair<Int, Intent>>()
    }
}
