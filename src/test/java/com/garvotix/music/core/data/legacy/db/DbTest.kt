/*
 * Checks that the local database stores a liked track with its fields and removes it on unlike.
 */
package com.garvotix.music.core.data.legacy.db

import android.app.Application
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.data.legacy.entity.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DbTest {

    @Before
    fun setUp() {
        DataTestEnv.start()
    }

    @Test
    fun likedTrackIsStoredAndReadBackUntilUnliked() {
        // The data environment is started in setUp, so DB.instance() works on the test
        // application.
        val db = DB.instance()
        db.likeTrack(Track(7, "Song", 185))

        assertTrue(db.isTrackLiked(7))
        // single() asserts there is exactly one liked track, so a duplicate row would also fail
        // the test.
        val liked = db.likedTracks.single()
        assertEquals("Song", liked.name)
        assertEquals(185, liked.duration)

        // Unliking goes by id alone, with no Track object.
        db.unlikeTrack(7)
        assertFalse(db.isTrackLiked(7))
    }
}
