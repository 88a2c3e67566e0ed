/*
 * Background job, queued by run(), that refreshes subscription status when the user is authorised
 * and otherwise maintains the cached MSISDN hash in prefs. In the unauthorised branch a stored
 * hash is kept, a new one is fetched only off Wi-Fi, and a null or empty result clears the stored
 * value. Exceptions are logged through Timber and swallowed.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.NetworkUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

class AutoAuthAndStatusService : JobIntentService(), KoinComponent {

    private val prefs by inject<Prefs>()
    private val networkUtils by inject<NetworkUtils>()

    companion object : KoinComponent {

        private val context by inject<Context>()

        // Fixed job id; JobIntentService expects one id per service class across enqueues.
        private const val JOB_ID = 4000

        fun run() {
            val intent = Intent(context, AutoAuthAndStatusService::class.java)
            enqueueWork(context, AutoAuthAndStatusService::class.java, JOB_ID, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        try {
            if (Auth.isAuth()) {
                // When getSubStatus returns null, the saved subscription status is left unchanged
                // here.
                API.getSubStatus()?.let {
                    Auth.setSubscriptionStatus(it, true)
                }
            } else {

                var hash: String? = prefs.msisdnHash

                // No stored hash: request it, but only when not on Wi-Fi
                if (hash == null && !networkUtils.isConnectedViaWifi) {
                    hash = API.getMSISDNHashUnsafe()
                }

                if (hash != null && hash.isNotEmpty()) {
                    prefs.msisdnHash = hash
                } else {
                    prefs.msisdnHash = null
                }

            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
