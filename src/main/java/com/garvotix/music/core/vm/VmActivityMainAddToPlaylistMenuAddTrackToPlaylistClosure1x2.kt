/*
 * Performs the network step of adding the menu's current track to the closure's playlist. It gives
 * its outcome back through a shared AtomicReference, not through a return value, so whoever
 * created it reads the code from that same reference.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.api.API

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

// Background part of adding the current track to an existing playlist; stores the outcome in result.
internal class VmActivityMainAddToPlaylistMenuAddTrackToPlaylistClosure1x2(
    private val closure: VmActivityMainAddToPlaylistMenuAddTrackToPlaylistClosure,
    private val result: AtomicReference<ApiResultCode?>
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // There is no isInitialized check here, so track must already have been set by a
        // broadcast.
        val resultInfo = API.addTracksToPlaylist(closure.playlist.id, closure.menu.track.id)
        if (resultInfo.resultCode == ApiResultCode.SUCCESS) {
            val failIds = (resultInfo.value as ArrayList<Int>)
            // The server can report success while still listing ids it failed to add; any such id
            // turns the result into UNKNOWN_ERROR.
            if (failIds.isNotEmpty()) {
                result.set(ApiResultCode.UNKNOWN_ERROR)
            } else {
                result.set(resultInfo.resultCode)
            }
        } else {
            // Non-success codes are passed through unchanged.
            result.set(resultInfo.resultCode)
        }
    }
}
