package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.AlbumFull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Loads an album from the database, falling back to the API when it has no tracks,
 * and starts playing it from the first track.
 */
internal class VmActivityMainPlayAlbumClosure(
    private val main: VmActivityMain,
    private val albumId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val album = withContext(main.bgDispatcher) {
            var albumFromDb: AlbumFull? = DB.instance().getAlbumFull(albumId)
            // A missing row makes the safe call yield null, which also counts as empty, so both
            // cases fall back to the API.
            if (albumFromDb?.tracks.isNullOrEmpty()) {
                albumFromDb = API.getAlbumFull(albumId).value
            }
            albumFromDb
        }

        // Either source can still give null or an album with no tracks; then nothing plays.
        if (album != null && !album.tracks.isNullOrEmpty()) {
            main.playerHelper.playAlbum(album as Album, album.tracks, 0)
        }
    }
}
