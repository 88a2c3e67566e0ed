package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineScope

// Saves the album of the enclosing download task and likes it if not liked yet
internal class DownloaderDownloadInternalClosure1x1(
    private val outer: DownloaderDownloadInternalClosure
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        DB.instance().run {
            downloadAlbum(outer.album)
            // The album is always downloaded; the like is added only when it is not already liked.
            if (!isAlbumLiked(outer.album.id)) {
                likeAlbum(outer.album)
            }
        }
    }
}
