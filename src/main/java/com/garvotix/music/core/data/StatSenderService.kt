/*
 * Uploads stored offline listening statistics in a background job. run() enqueues an empty Intent
 * using the Koin-injected Context. onHandleWork acts only for an authenticated user: it reads the
 * listens selected by argument 2 and sends them with API.setOfflineListening. It clears them only
 * when the list is non-empty and the upload returned true, so a failed upload keeps them for a
 * later run.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.StatStorage
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class StatSenderService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        try {
            if (Auth.isAuth()) {
                val list = StatStorage.INSTANCE.getListens(2)
                if (list.size > 0 && API.setOfflineListening(list)) {
                    StatStorage.INSTANCE.clearListens(2)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    companion object : KoinComponent {
        private const val JOB_ID = 5000
        private val context: Context by inject()

        fun run() {
            val intent = Intent(context, StatSenderService::class.java)
            enqueueWork(context, StatSenderService::class.java, JOB_ID, intent)
        }
    }
}
