/*
 * Deletes one download, identified by content type and id, on the IO dispatcher. Then it starts a
 * sync from the downloader's context on the caller's dispatcher. The notification appears only
 * when the download exists, but removeDownload is called either way.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.db.DB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body that removes a download and then starts a sync.
 */
internal class DownloaderRemoveClosure(
    val _this: Downloader,
    val contentType: Int,
    val id: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        _this.apply {
            withContext(Dispatchers.IO) {
                if (DB.instance().hasDownload(contentType, id)) {
                    showRemoveNotification(contentType, id)
                }

                DB.instance().removeDownload(contentType, id)
            }

            // This runs only after withContext has returned, so the sync starts once the removal
            // has finished.
            SyncService.startSync(context)
        }
    }
}
