/*
 * Adds the menu's current track to the given playlist as a suspend lambda on a coroutine scope,
 * then reports the outcome through the menu's addTrackToPlaylistResult.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.entity.Playlist
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainAddToPlaylistMenuAddTrackToPlaylistClosure(
    val menu: VmActivityMainAddToPlaylistMenu,
    val playlist: Playlist,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no current track, no request is made and the result is set straight to UNDEFINED.
        if (menu.getCurrentTrack() == null) {
            menu.addTrackToPlaylistResult.value = ApiResultCode.UNDEFINED
            return
        }
        menu.parentPlaylist = playlist
        // Filled in by the background request
        val result = AtomicReference<ApiResultCode?>(ApiResultCode.UNDEFINED)
        withContext(menu.bgDispatcher, VmActivityMainAddToPlaylistMenuAddTrackToPlaylistClosure1x2(this, result))
        // Analytics fires only on SUCCESS, but both syncs start and the result is published
        // whatever the outcome.
        if (result.get() == ApiResultCode.SUCCESS) Analytics.Functional.trackAddedToPlaylist()
        LikesAndPlaylistsSyncService.startSync(menu.app)
        SyncService.startSync(menu.app)
        menu.addTrackToPlaylistResult.value = result.get()
    }
}
