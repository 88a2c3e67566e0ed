/*
 * Maps the bound album to one of three download states using two database lookups. The holder is
 * reached through the closure passed to the constructor.
 */
package com.garvotix.music.core.holder

import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.db.DB
import kotlinx.coroutines.CoroutineScope

// Resolves the current album's download state from the local database.
internal class AlbumCarouselItemHolderUpdateDownloadClosure1x1(
    private val closure: AlbumCarouselItemHolderUpdateDownloadClosure
) : suspend (CoroutineScope) -> Unit {

    /**
     * Only downloadState is assigned here and no view is touched; a completed record gives
     * OFFLINE_READY, any other record gives OFFLINE_LOADING, and no record or no album gives
     * ONLINE_ONLY.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val holder = closure.holder
        val album = holder.album
        if (album == null) {
            holder.downloadState = DownloadState.ONLINE_ONLY
        } else {
            val download = DB.instance().getDownload(2, album.id)
            if (download != null && download.isCompleted) {
                holder.downloadState = DownloadState.OFFLINE_READY
            }
            else if (DB.instance().hasDownload(2, album.id)) {
                holder.downloadState = DownloadState.OFFLINE_LOADING
            } else {
                holder.downloadState = DownloadState.ONLINE_ONLY
            }
        }
    }
}
