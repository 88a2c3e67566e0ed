package com.garvotix.music.core.util

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import androidx.annotation.RequiresApi
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

/**
 * Sends the app's own mobile and Wi-Fi traffic to the backend once a day, for the time since the last report
 * (Prefs.trafficStatsLastSentDate). Reads NetworkStatsManager, so Android 7 (API 24) and later.
 */
object TrafficStatsCollector : KoinComponent {

    private const val SEND_INTERVAL_MS = 24 * 60 * 60 * 1000L

    private val context: Context by inject()
    private val prefs: Prefs by inject()
    private val ioScope = CoroutineScope(Dispatchers.IO)

    @RequiresApi(Build.VERSION_CODES.N)
    fun checkAndSendTrafficStats() {
        val now = System.currentTimeMillis()
        val lastSent = prefs.trafficStatsLastSentDate ?: 0L
        if (lastSent == 0L) {
            // first launch: the first period starts now
            prefs.trafficStatsLastSentDate = now
            return
        }
        if (now - lastSent < SEND_INTERVAL_MS) return

        ioScope.launch {
            val mobile = collect(ConnectivityManager.TYPE_MOBILE, lastSent, now)
            val wifi = collect(ConnectivityManager.TYPE_WIFI, lastSent, now)
            if (API.setTrafficStats(mobile, wifi, lastSent, now)) {
                prefs.trafficStatsLastSentDate = now
            }
        }
    }

    /** Received plus sent bytes of this app on the network type, between the two times (ms). */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun collect(networkType: Int, from: Long, till: Long): Long {
        var total = 0L
        try {
            val manager = context.getSystemService(Context.NETWORK_STATS_SERVICE) as? NetworkStatsManager
                ?: return 0L
            val stats = manager.queryDetailsForUid(networkType, null, from, till, Process.myUid())
            val bucket = NetworkStats.Bucket()
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket)
                total += bucket.rxBytes + bucket.txBytes
            }
            stats.close()
        } catch (e: Exception) {
            Timber.w(e, "traffic stats unavailable")
        }
        return total
    }
}
