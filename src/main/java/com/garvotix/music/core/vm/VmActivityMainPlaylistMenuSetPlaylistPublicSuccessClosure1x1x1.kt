/*
 * A coroutine body that asks the API to make the given playlist public by its id and returns the
 * call's Boolean outcome.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.Playlist
import kotlinx.coroutines.CoroutineScope

internal class VmActivityMainPlaylistMenuSetPlaylistPublicSuccessClosure1x1x1(
    private val playlist: Playlist,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = API.setPlaylistPublic(playlist.id)
}
