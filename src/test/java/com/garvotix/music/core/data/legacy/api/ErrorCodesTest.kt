/*
 * Checks that backend failures map to ApiResultCode values. An unknown token gives NOT_AUTHORIZED
 * and signs the user out. A failed method gives API_ERROR. Another user's private playlist gives
 * its own code.
 */
package com.garvotix.music.core.data.legacy.api

import android.app.Application
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorCodesTest {

    @Before
    fun setUp() {
        DataTestEnv.start()
    }

    /**
     * Failures set on the shared backend are cleared after each test, so they do not carry into
     * the next.
     */
    @After
    fun tearDown() {
        DataTestEnv.backend.clearFailures()
    }

    @Test
    fun badTokenIsNotAuthorizedAndSignsOut() {
        // The backend does not know this token, so every authorised call is refused.
        Auth.setUser(User(1, "998900000000").apply { token = "made-up-token" }, false)

        assertEquals(ApiResultCode.NOT_AUTHORIZED, API.getAlbumFull(10).resultCode)
        // A NOT_AUTHORIZED answer also clears the local user.
        assertNull(Auth.getUser())
    }

    @Test
    fun serverErrorIsApiError() {
        DataTestEnv.backend.failMethod("album.GetFull")

        // Only album.GetFull is made to fail, and the error surfaces as API_ERROR instead of an
        // exception.
        assertEquals(ApiResultCode.API_ERROR, API.getAlbumFull(10).resultCode)
    }

    @Test
    fun someoneElsesPrivatePlaylistIsNotAvailable() {
        DataTestEnv.signIn("998901000001")
        val id = API.createPlaylist("Mine", false).value!!
        // Signing in as a second phone replaces the first user, so the read below is made by
        // someone other than the playlist's owner.
        DataTestEnv.signIn("998901000002")

        assertEquals(ApiResultCode.PLAYLIST_IS_NOT_AVAILABLE_TO_USER, API.getPlaylistAndTracks(id).resultCode)
    }
}
