package com.garvotix.music.core.data.legacy

import com.garvotix.music.AppRun
import com.garvotix.music.core.data.legacy.api.API
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Runs the services the app asked the system to start, as the system would. */
object SyncRun {

    /** A subscriber signed in, with the status the status service would fetch. */
    fun subscriber(phone: String) {
        com.garvotix.music.core.data.legacy.api.DataTestEnv.signIn(phone)
        AppRun.backend().activateSubscription(phone, "day")
        Auth.setSubscriptionStatus(API.getSubStatus(), true)
    }

    /** Runs each LikesAndPlaylistsSyncService start that was asked for, to its end. */
    fun likesAndPlaylists() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // Takes started services in order until none is left; services of other classes are
            // skipped and dropped.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != LikesAndPlaylistsSyncService::class.java.name) continue
            val service = Robolectric.buildService(LikesAndPlaylistsSyncService::class.java, intent)
                .create().startCommand(0, 1).get()
            // shutdown and then awaitTermination wait up to 30 seconds for the sync's queued work;
            // after a timeout the loop goes on.
            service.executor.shutdown()
            service.executor.awaitTermination(30, TimeUnit.SECONDS)
            AppRun.idle()
        }
        AppRun.idle()
    }
}
