/*
 * Recomputes the download flag for the view model's current album by reading its download record
 * on the background dispatcher, then publishes the result to _isDownloaded.
 */
package com.garvotix.music.album.vm

import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentAlbumUpdateDownloadStatusClosure(
    val album: VmFragmentAlbum
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val albumFullTmp: AlbumFull? = album.albumFull.value
        // Stays false when no album is loaded or no completed record exists, so a stale flag is
        // cleared.
        var downloaded = false
        if (albumFullTmp != null) {
            withContext(album.bgDispatcher) {
                downloaded = DB.instance().getDownload(2, albumFullTmp.id)?.isCompleted == true
            }
        }
        album._isDownloaded.value = downloaded
    }
}
