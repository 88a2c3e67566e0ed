/*
 * Turns per-second playback progress into analytics events and running totals kept in preferences,
 * for one playable at a time. Callers drive setPlayable, setProgress, playRequested and
 * setTrackStopped, which share the mutable currentPlayableInfo and previousProgress. Consecutive
 * ticks fill a ten-second slice that is folded into the playable's total and into the stored
 * listened duration. These totals decide when the request, listened and finish events are sent.
 */
package com.garvotix.music.core.analytics

import android.content.Context

import com.garvotix.music.core.App
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.StatStorage
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.util.LocalStorageUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object PlayTimeCounter: KoinComponent {
    private const val CONST_MINIMAL_DURATION_RADIO_RECEIVED_SEC = 1
    private const val CONST_TIME_SLICE_SEC_TO_LISTEN = 10
    private const val CONST_MIN_PERCENT_TO_LISTEN = 0.5
    private const val CONST_DURATION_SEC_TO_LISTEN = 20
    private const val CONST_TIME_TRACK_EDGE_DELTA = 2

    private var previousProgress: Int = 0
    private val prefs: Prefs by inject()
    private val context: Context by inject()
    private val localStorageUtils: LocalStorageUtils by inject()
    /**
     * The player is read once, when this object is first used, so the injected context must
     * already resolve at that moment.
     */
    private val player = (context.applicationContext as App).player
    private var currentPlayableInfo = PlayableAnalyticsInfo(null)

    fun setPlayable(playable: IPlayable?) {
        // The playables are compared by equality, so passing the same playable again keeps its
        // counters running.
        if (playable != currentPlayableInfo.playable) {
            setPlayableInternal(playable)
        }
    }

    private fun setPlayableInternal(playable: IPlayable?) {
        updateTrackDurationStatistics()

        // With no earlier playable there is no stop to report, so only the counters are replaced.
        if (currentPlayableInfo.playable == null) {
            currentPlayableInfo = PlayableAnalyticsInfo(playable)

        } else {
            // The stop is reported before currentPlayableInfo is overwritten, because
            // setTrackStopped reads it.
            setTrackStopped()
            currentPlayableInfo = PlayableAnalyticsInfo(playable)
            trackPlayableRequest()
        }

        currentPlayableInfo.progressAccum = 0
    }

    fun setProgress(progress: Int, duration: Int) {
        trackPlayableRequest()
        
        // Only a tick exactly one second past the last one counts, so seeks and repeated values
        // add nothing. For a Track, a jump from within 2 s of the end to within 2 s of the start
        // counts as a replay and restarts the counters. For example, duration 180, previous 179
        // and now 0 is a replay.
        if (progress == previousProgress + 1) {
            currentPlayableInfo.progressAccum10Sec++
        } else {
            //progress was changed
            if (currentPlayableInfo.playable is Track
                && progress <= CONST_TIME_TRACK_EDGE_DELTA
                && previousProgress >= duration - CONST_TIME_TRACK_EDGE_DELTA
                && currentPlayableInfo.duration > 0
            ) {
                //trigger playable changing
                setPlayableInternal(currentPlayableInfo.playable)
            }
        }

        // Every ten consecutive ticks the slice moves into progressAccum, so that total grows in
        // tens: 10 after tick 10, 20 after tick 20.
        if (currentPlayableInfo.progressAccum10Sec >= CONST_TIME_SLICE_SEC_TO_LISTEN) {
            currentPlayableInfo.progressAccum += currentPlayableInfo.progressAccum10Sec
            updateTrackDurationStatistics()
        }

        previousProgress = progress
        currentPlayableInfo.duration = duration

        trackPlayableListened()
    }

    fun setTrackStopped() {
        if (!currentPlayableInfo.requestTracked) return

        if (currentPlayableInfo.playable is Track) {
            Analytics.Content.trackPlayCompleted(
                (currentPlayableInfo.playable as Track),
                currentPlayableInfo.progressAccum + currentPlayableInfo.progressAccum10Sec,
                currentPlayableInfo.duration
            )
        } else if (currentPlayableInfo.playable is Station) {
            if (currentPlayableInfo.isListened) {
                Analytics.Content.radioPlayFinished(currentPlayableInfo.progressAccum + currentPlayableInfo.progressAccum10Sec)

                // Only stations reset after finishing, so a resumed station can send a fresh
                // request and receive event.
                currentPlayableInfo = PlayableAnalyticsInfo(currentPlayableInfo.playable)
            }
        }
    }

    fun playRequested() {
        trackPlayableRequest()
    }

    private fun trackPlayableListened() {
        if (currentPlayableInfo.isListened) return

        if (currentPlayableInfo.playable is Track) {
            // A Track counts as listened at half its duration or at 20 s, whichever comes first.
            // Because progressAccum moves in tens, a 30 s track qualifies at 20 and not at 15.
            if (currentPlayableInfo.progressAccum >= currentPlayableInfo.duration * CONST_MIN_PERCENT_TO_LISTEN
                || currentPlayableInfo.progressAccum >= CONST_DURATION_SEC_TO_LISTEN
            ) {
                currentPlayableInfo.isListened = true
                prefs.listenedTracksCount = prefs.listenedTracksCount!! + 1
                Analytics.setListenedTracksCount(prefs.listenedTracksCount!!)
                // the server never sees a downloaded file played: StatSenderService sends these listens
                val track = currentPlayableInfo.playable as Track
                if (localStorageUtils.findTrackFile(track.id) != null)
                    StatStorage.INSTANCE.addLnsten(track.id, StatStorage.LISTEN_OFFLINE)
            }
        } else if (currentPlayableInfo.playable is Station) {
            // Checking the slice as well lets a Station count after its first consecutive tick.
            if (currentPlayableInfo.progressAccum >= CONST_MINIMAL_DURATION_RADIO_RECEIVED_SEC
                || currentPlayableInfo.progressAccum10Sec >= CONST_MINIMAL_DURATION_RADIO_RECEIVED_SEC
            ) {
                currentPlayableInfo.isListened = true
                Analytics.Content.radioPlayReceived()
            }
        }
    }


    private fun updateTrackDurationStatistics() {
        // The unfolded slice is added to the stored total and zeroed, so each second is added only
        // once, even when a playable changes mid-slice.
        prefs.listenedTracksDuration = prefs.listenedTracksDuration!! + currentPlayableInfo.progressAccum10Sec
        Analytics.setListenedTracksDuration(prefs.listenedTracksDuration!!)
        currentPlayableInfo.progressAccum10Sec = 0
    }

    /**
     * The checks run inside the coroutine on the main dispatcher. While playback is not wanted the
     * flag stays unset, so a later call can retry. The flag is set before the null check, so an
     * empty playable also blocks further attempts.
     */
    private fun trackPlayableRequest() = CoroutineScope(Dispatchers.Main).launch {
        if (currentPlayableInfo.requestTracked) return@launch

        if (!player.playWhenReady) return@launch

        currentPlayableInfo.requestTracked = true
        val playable = currentPlayableInfo.playable ?: return@launch

        if (playable is Track) {
            val isLocal = withContext(Dispatchers.IO) { localStorageUtils.findTrackFile(playable.id) != null }
            Analytics.Content.trackPlayRequested(playable.id, playable.getPeoplesAsString(), playable.name, isLocal)
        } else if (playable is Station) {
            Analytics.Content.radioPlayRequested(playable.url ?: "")
        }
    }

    /**
     * progressAccum holds whole ten-second slices, and progressAccum10Sec holds the seconds since
     * the last fold.
     */
    class PlayableAnalyticsInfo(var playable: IPlayable?) {
        var duration: Int = 0
        var progressAccum: Int = 0
        var progressAccum10Sec: Int = 0
        var requestTracked: Boolean = false
        var isListened: Boolean = false
    }
}
