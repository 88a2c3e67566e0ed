package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Loads a playlist and its tracks from the database and starts playing it from the first track.
 */
internal class VmActivityMainPlayPlaylistClosure(
    private val main: VmActivityMain,
    private val playlistId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val playlist = withContext(main.bgDispatcher) {
            DB.instance().getPlaylistsById(playlistId)
        }
        val tracks = withContext(main.bgDispatcher) {
            DB.instance().getTracksFromPlaylist(playlistId)
        }

        // There is no API fallback here: a missing playlist or one with no tracks plays nothing.
        if (playlist != null && !tracks.isNullOrEmpty()) {
            main.playerHelper.playPlaylist(playlist, tracks, 0)
        }
    }
}
