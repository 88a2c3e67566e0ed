/*
 * Removes the player's current item from a playlist if it is a track, then starts a
 * likes-and-playlists sync and publishes the removal's result code to the player.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainPlayerRemoveFromPlaylistClickClosure(
    private val player: VmActivityMainPlayer,
    private val playlist: Playlist
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The current item is read once here and this snapshot is handed to the removal step.
        val t = AtomicReference<IPlayable?>(player.currentPlayable.value)

        // For a null or non-track item, nothing runs: no sync and no result update.
        if (t.get() is Track) {
            // Stays UNDEFINED, and is published as such, if the removal step never stores a code.
            val apiResultCode = AtomicReference<ApiResultCode?>(ApiResultCode.UNDEFINED)
            // The removal runs on the background dispatcher and stores its result in apiResultCode
            withContext(
                player.bgDispatcher,
                VmActivityMainPlayerRemoveFromPlaylistClickClosure1x1(playlist, apiResultCode, t)
            )

            // Runs only after withContext returns, so the sync follows the finished removal.
            LikesAndPlaylistsSyncService.startSync(player.app)

            player.deleteTrackFromPlaylistResultCode.value = apiResultCode.get()
        }
    }
}
