/*
 * Removes the track from the playlist via the API and leaves the result code in the shared
 * reference for the caller.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Remove track from playlist, storing the result code
 */
internal class VmActivityMainPlayerRemoveFromPlaylistClickClosure1x1(
    private val playlist: Playlist,
    private val result: AtomicReference<ApiResultCode?>,
    private val track: AtomicReference<IPlayable?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The track reference must hold a Track at call time; null or another playable makes the
        // cast throw before any request.
        result.set(API.removeTrackFromPlaylist(playlist.id, (track.get() as Track).id).resultCode)
    }
}
