/*
 * Sets an album carousel item's download badge from the holder's download state, as a suspend
 * block run in a coroutine scope. Only the offline-ready state shows the badge. Online-only and
 * removing hide it, and any other state besides undefined leaves it as it is.
 */
package com.garvotix.music.core.holder

import android.view.View
import com.garvotix.music.core.data.DownloadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AlbumCarouselItemHolderUpdateDownloadClosure(val holder: AlbumCarouselItemHolder) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (holder.downloadState) {
            DownloadState.UNDEFINED -> {
                // The unknown state is resolved on the IO dispatcher, then the view is refreshed
                withContext(Dispatchers.IO, AlbumCarouselItemHolderUpdateDownloadClosure1x1(this))
                // Runs only after the IO-dispatcher block has finished, back on the caller's
                // context, because withContext suspends until its block returns.
                holder.updateDownload()
            }
            DownloadState.ONLINE_ONLY -> {
                holder.downloadStatusImage.visibility = View.GONE
            }
            DownloadState.OFFLINE_READY -> {
                holder.downloadStatusImage.visibility = View.VISIBLE
            }
            DownloadState.REMOVING -> {
                holder.downloadStatusImage.visibility = View.GONE
            }
            else -> {
            }
        }
    }
}
