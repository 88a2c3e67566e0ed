/*
 * Loads the signed-in user's playlists from the database by user id. When Auth.getUser() or its id
 * is null, it returns an empty list instead, which is why the declared type is List rather than
 * ArrayList.
 */
package com.garvotix.music.mymusic.vm

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.db.DB

import com.garvotix.music.core.data.legacy.entity.Playlist
import kotlinx.coroutines.CoroutineScope

internal class VmFragmentMyMusicReloadPlaylistsPlaylistsTmpClosure1x1 : suspend (CoroutineScope) -> List<Playlist> {
    // Without a signed-in user there are no own playlists
    override suspend fun invoke(scope: CoroutineScope) = (Auth.getUser()?.id?.let {
        // Copying into a new ArrayList separates the caller's list from the database's.
        ArrayList(
            DB.instance().getUserPlaylists(it)
        )
    } ?: listOf())
}
