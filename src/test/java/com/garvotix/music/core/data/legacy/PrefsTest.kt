/*
 * Checks that the signed-in user stored by Prefs survives a new Prefs instance and is removed when
 * null is set. A plain Application is used, so none of the app's own start-up runs.
 */
package com.garvotix.music.core.data.legacy

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.entity.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh Prefs on the same application, so every read goes to stored
     * preferences rather than to an earlier instance's fields.
     */
    private fun restart() = Prefs(app, LocalBroadcastManager.getInstance(app))

    @Test
    fun userIsKeptAcrossARestartAndForgottenOnSignOut() {
        // The id, token and status are all written, so the next read can check each one.
        restart().setUser(User(5, "998901112233").apply { token = "t-5"; subStatus = User.STATUS_ACTIVE })

        val user = restart().getUser()
        assertEquals(5, user.id)
        assertEquals("t-5", user.token)
        assertEquals(User.STATUS_ACTIVE, user.subStatus)

        // Setting null removes the stored user, and a later instance then reads null.
        restart().setUser(null)
        assertNull(restart().getUser())
    }
}
