/*
 * Uses the same gate as the album closure: first the Auth permission check, then the offline
 * preference, and only then a notification titled with the selection. The IO block then runs its
 * database steps in order.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Selection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body that downloads a selection and likes it if it is not liked yet.
 */
internal class DownloaderDownloadInternalClosure2(
    val _this: Downloader,
    val selection: Selection
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!Auth.isAllowDownload())
            return Auth.performActionForAllowDownload()

        if(_this.prefs.isOffline)
            return

        _this.apply {
            showDownloadNotification(selection.title)

            withContext(Dispatchers.IO) {
                val db = DB.instance()

                // The download comes before the like check, so the selection ends up both
                // downloaded and liked.
                db.downloadSelection(selection)

                // Checking first keeps an already liked selection from being liked a second time.
                if (!db.isSelectionLiked(selection.id))
                    db.likeSelection(selection)
            }
        }
    }
}
