/*
 * Runs as a suspend lambda over a CoroutineScope and returns early in two cases: when downloads
 * are not allowed, after calling Auth's permission action, and when prefs report offline.
 * Otherwise it shows a notification with the album name and passes this closure instance to
 * DownloaderDownloadInternalClosure1x1 inside withContext.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.Album
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body that downloads an album; the database work runs on the IO dispatcher.
 */
internal class DownloaderDownloadInternalClosure(
    val _this: Downloader,
    val album: Album
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!Auth.isAllowDownload())
            // No download happens on this path.
            return Auth.performActionForAllowDownload()

        if(_this.prefs.isOffline)
            return

        _this.apply {
            showDownloadNotification(album.name)

            withContext(Dispatchers.IO, DownloaderDownloadInternalClosure1x1(this@DownloaderDownloadInternalClosure))
        }
    }
}
