/*
 * Checks that a listen of a downloaded track is counted offline, sent to the server after launch,
 * and removed from local storage. Progress steps feed PlayTimeCounter, StatStorage keeps the
 * count, and the main screen schedules the job that sends it.
 */
package com.garvotix.music.core.data

import com.garvotix.music.AppRun
import com.garvotix.music.core.analytics.PlayTimeCounter
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.data.legacy.db.StatStorage
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.LocalStorageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatSenderServiceTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @Test
    fun aListenOfADownloadedTrackIsSentAndCleared() {
        val user = DataTestEnv.signIn("+77010000043")
        val track = Track(101, "Downloaded", 180)
        // The local file for track 101 must exist, since a listen is filed under LISTEN_OFFLINE
        // only for a downloaded track.
        StandAloneContext.koinContext.get<LocalStorageUtils>().getTrackFile(track.id)!!.writeText("mp3")

        // listened for more than the 20 seconds that count as a listen
        PlayTimeCounter.setPlayable(track)
        // 25 one-second steps of a 180-second track pass the 20-second threshold once, giving a
        // count of 1 rather than 25.
        for (second in 1..25) PlayTimeCounter.setProgress(second, 180)
        assertEquals(mapOf(101 to 1), StatStorage.INSTANCE.getListens(StatStorage.LISTEN_OFFLINE))

        AppRun.launch() // the main screen's resume hands the sending to the job scheduler
        AppRun.runJobs()
        // The backend keys listens by the user's phone, and it must hold exactly one listen of
        // 101.
        assertEquals(mapOf(101 to 1), DataTestEnv.backend.listens(user.phone))
        // A successful send empties the offline store, so the same listen is not sent twice.
        assertTrue(StatStorage.INSTANCE.getListens(StatStorage.LISTEN_OFFLINE).isEmpty())
    }
}
