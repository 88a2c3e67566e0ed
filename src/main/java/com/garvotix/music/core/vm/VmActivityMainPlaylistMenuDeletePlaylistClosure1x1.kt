/*
 * Calls API.deletePlaylist with the id held by its parent closure and stores the result code in
 * the parent's result; a null id leaves that result unchanged.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.api.API
import kotlinx.coroutines.CoroutineScope

internal class VmActivityMainPlaylistMenuDeletePlaylistClosure1x1(
    private val parent: VmActivityMainPlaylistMenuDeletePlaylistClosure,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val playlistId = parent.playlistId.get() ?: return
        parent.result.set(API.deletePlaylist(playlistId).resultCode)
    }
}
