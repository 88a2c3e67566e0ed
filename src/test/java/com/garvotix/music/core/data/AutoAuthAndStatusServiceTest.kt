/*
 * Checks that an app start refreshes a signed-in user's subscription status from the server
 * through scheduled work. The subscription is activated only on the backend, so the local status
 * can become active only through that refresh.
 */
package com.garvotix.music.core.data

import com.garvotix.music.AppRun
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.data.legacy.entity.User
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoAuthAndStatusServiceTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    @Test
    fun theStartRefreshesTheSignedInUsersStatus() {
        AppRun.fresh()
        DataTestEnv.signIn("77003330001")
        AppRun.backend().activateSubscription("77003330001", "month")
        AppRun.launch()
        // The refresh runs as a job, so its effect shows only after the queued jobs are run.
        AppRun.runJobs()
        assertEquals(User.STATUS_ACTIVE, Auth.getUser().subStatus)
    }
}
