/*
 * Measures, for one chosen track, the time from load start to playback start and reports it once.
 * prepareToMonitor resets all state for a track id. setNeedMonitorDelay turns reporting on and
 * stores the URL. loadStarted records the start time. playingChanged sends the elapsed time to
 * Analytics and MonitoringService.
 */
package com.garvotix.music.core.analytics

import android.os.SystemClock
import com.garvotix.music.core.data.MonitoringService
import org.koin.standalone.KoinComponent

object DelayMonitoringHelper :KoinComponent{
    private const val TRACK_NOT_SET = -1
    private var monitoringTrackId = TRACK_NOT_SET
    private var loadStarted = false
    private var delayWasSent = false
    private var needMonitor = false
    private var trackUrl:String=""
    private var trackingStartTimePoint=TRACK_NOT_SET.toLong()


    fun prepareToMonitor(trackId: Int) {

        monitoringTrackId = trackId
        loadStarted = false
        delayWasSent = false
        needMonitor = false
        trackUrl=""
        trackingStartTimePoint=TRACK_NOT_SET.toLong()
    }

    fun setNeedMonitorDelay(trackId: Int, trackUrl:String?) {
        if (monitoringTrackId == trackId) {
            needMonitor = true
            this.trackUrl=trackUrl ?:""
        }
    }

    fun loadStarted(trackId: Int) {
        if (monitoringTrackId == trackId) {
            loadStarted = true
            trackingStartTimePoint=SystemClock.elapsedRealtime()
        }
    }

    fun playingChanged(trackId: Int, isPlaying: Boolean) {

        if (!isPlaying || !needMonitor || delayWasSent) return
        if (monitoringTrackId == trackId && loadStarted) {
            // Both times come from elapsedRealtime, so a load at 1000 ms and play at 1350 ms give
            // 350.
            val timeToPlay=(SystemClock.elapsedRealtime() - trackingStartTimePoint).toInt()
            Analytics.System.trackTimeToPlay(trackUrl,timeToPlay)
            MonitoringService.sendTrackDelay(monitoringTrackId, timeToPlay)
            delayWasSent = true
        }else{
            // A play event for another track, or one before loadStarted, stops monitoring: no
            // later call can match TRACK_NOT_SET until prepareToMonitor runs again.
            monitoringTrackId= TRACK_NOT_SET
        }
    }
}
