/*
 * Reports how long a track took to start playing, along with the current network kind, through a
 * background JobIntentService. sendTrackDelay runs on the caller's side: it takes a Context from
 * Koin, reads the connection type at once, and packs track id, delay and connection type into an
 * Intent enqueued under a fixed job id. onHandleWork later reads those extras back and passes them
 * to API.logPlaydelay, logging any Exception with Timber instead of rethrowing it.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.core.app.JobIntentService
import com.garvotix.music.core.data.legacy.api.API
import org.koin.standalone.KoinComponent
import timber.log.Timber

class MonitoringService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // trackId and delayMs fall back to 0 when the extra is absent, while connectionType can
        // come back null.
        val trackId = intent.getIntExtra("trackId", 0)
        val delayMs = intent.getIntExtra("delayMs", 0)
        val connectionType = intent.getStringExtra("connectionType")
        try {
            API.logPlaydelay(trackId, delayMs, connectionType)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    companion object : KoinComponent {
        /**
         * JobIntentService expects this class to use the same id on every enqueue, and it is kept
         * apart from the 5000 used by StatSenderService.
         */
        private const val JOB_ID = 2000

        @JvmStatic
        fun sendTrackDelay(trackId: Int, delayMs: Int) {
            val context = getKoin().get<Context>()
            val intent = Intent(context, MonitoringService::class.java)
            intent.putExtra("trackId", trackId)
            intent.putExtra("delayMs", delayMs)
            // The network is sampled when the report is queued, not when the job runs, so it
            // reflects the connection at the moment the delay was measured.
            intent.putExtra("connectionType", getConnectionType(context))
            enqueueWork(context, MonitoringService::class.java, JOB_ID, intent)
        }

        /**
         * Maps the active network to "wifi", "2g", "3g" or "4g". It yields "" when there is no
         * active network or the type or subtype is not listed, so the result is never actually
         * null.
         */
        private fun getConnectionType(context: Context): String? {
            var result = ""
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.activeNetworkInfo?.run {
                result = when (type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> when (subtype) {
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_GSM,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_IDEN -> "2g"
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3g"
                        // Both LTE and IWLAN subtypes are reported as "4g".
                        TelephonyManager.NETWORK_TYPE_LTE ,
                        TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
                        else -> ""
                    }
                    else -> ""
                }
            }
            return result
        }
    }
}
