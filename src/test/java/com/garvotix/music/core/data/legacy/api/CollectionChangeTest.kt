/*
 * Checks that changes to the collection are visible on the next read from the server. A like and
 * an unlike of a track are tested, and so is a new playlist with one track added. Each test signs
 * in the same phone fresh.
 */
package com.garvotix.music.core.data.legacy.api

import android.app.Application
import com.garvotix.music.core.data.ApiResultCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectionChangeTest {

    @Before
    fun setUp() {
        DataTestEnv.start()
        DataTestEnv.signIn("998901112233")
    }

    @Test
    fun likeIsSeenOnNextRead() {
        // Likes take a kind and a set of ids, so one call can like several items.
        API.like("track", setOf(120))
        assertTrue(API.getMyCollection().tracks.any { it.id == 120 })

        API.unlike("track", setOf(120))
        assertTrue(API.getMyCollection().tracks.none { it.id == 120 })
    }

    @Test
    fun playlistChangeIsSeenOnNextRead() {
        // The second argument is false, and on success the result's value is the new playlist's
        // id.
        val created = API.createPlaylist("Road songs", false)
        assertEquals(ApiResultCode.SUCCESS, created.resultCode)
        val id = created.value!!

        assertEquals(ApiResultCode.SUCCESS, API.addTracksToPlaylist(id, 101).resultCode)

        val info = API.getPlaylistAndTracks(id).value!!
        assertEquals("Road songs", info.playlist.title)
        assertEquals(listOf(101), info.tracks.map { it.id })
        // The new playlist must also appear in the user's full playlist list.
        assertTrue(API.getPlaylists().any { it.id == id })
    }
}
