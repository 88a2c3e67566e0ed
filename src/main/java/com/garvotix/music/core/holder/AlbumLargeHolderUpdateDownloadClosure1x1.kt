/*
 * Works out whether the album bound to a large album card can be played offline, is still
 * downloading, or is online only. It reads the holder through the closure it wraps, queries the
 * local download database for content type 2 and stores the result in the holder's downloadState.
 */
package com.garvotix.music.core.holder

import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineScope

// Resolves the holder's download state from the local download database.
internal class AlbumLargeHolderUpdateDownloadClosure1x1(
    private val closure: AlbumLargeHolderUpdateDownloadClosure
) : suspend (CoroutineScope) -> Unit {

    /**
     * A completed download is checked before any download record, so a finished download gives
     * OFFLINE_READY. A record that is not complete gives OFFLINE_LOADING, and no record or no
     * album gives ONLINE_ONLY. Only the field is set here; views are not redrawn.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val holder = closure.holder
        val album = holder.album
        if (album == null) {
            holder.downloadState = DownloadState.ONLINE_ONLY
        } else {
            val download = DB.instance().getDownload(2, album.id)

            when {
                download != null && download.isCompleted() -> holder.downloadState =
                    DownloadState.OFFLINE_READY
                DB.instance().hasDownload(2, album.id) -> holder.downloadState =
                    DownloadState.OFFLINE_LOADING
                else -> holder.downloadState = DownloadState.ONLINE_ONLY
            }
        }
    }
}
