/*
 * Copies the device's warning-level and higher logcat output into Logger on a JobIntentService
 * worker thread. The companion's run() builds an intent from the Koin-injected Context and
 * enqueues it, and onHandleWork then forwards each line it reads to Logger.log.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import java.io.BufferedReader
import java.io.InputStreamReader
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class LogcatService : JobIntentService(), KoinComponent {

    override fun onHandleWork(intent: Intent) {
        Timber.e("""start logging""")
        try {
            // The *:W filter keeps every tag at priority W or above.
            val process = Runtime.getRuntime().exec("""logcat *:W""")
            val bufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )
            while (true) {
                // readLine returns null only once logcat's output closes, which ends the work.
                val line = bufferedReader.readLine() ?: return
                Logger.log("Logcat", line)
            }
        } catch (e: Exception) {
            Timber.e("!!!!!!!!!!!!!")
        }
    }

    companion object : KoinComponent {
        private val context: Context by inject()
        private const val JOB_ID = 6000

        fun run() {
            val intent = Intent(context, LogcatService::class.java)
            enqueueWork(context, LogcatService::class.java, JOB_ID, intent)
        }
    }
}
