/*
 * Draws a track holder's download status onto its download button and progress image, running as a
 * coroutine body. An UNDEFINED state is first worked out on the IO dispatcher and stored on the
 * holder. The holder's updateDownload is then called again to draw that state. The other states
 * only switch icons and visibility.
 */
package com.garvotix.music.core.holder

import android.view.View
import com.garvotix.music.R
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.db.DB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrackLargeHolderUpdateDownloadClosure(private val holder: TrackLargeHolder) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (holder.downloadState) {
            DownloadState.UNDEFINED -> {
                // resolve the state off the main thread, then render it
                withContext(Dispatchers.IO) {
                    // Order matters: a local file wins over a download record, so a track with a
                    // file on disk is ready whatever the download table holds.
                    holder.downloadState = if (holder.track.findLocalFile() != null) {
                        DownloadState.OFFLINE_READY
                    } else if (DB.instance().hasDownload(1, holder.track.id)) {
                        DownloadState.OFFLINE_LOADING
                    } else {
                        DownloadState.ONLINE_ONLY
                    }
                }

                // Runs after withContext returns, so the redraw happens back in the original
                // context with the state already resolved.
                holder.updateDownload()
            }
            DownloadState.ONLINE_ONLY -> {
                holder.downloadButton.setImageResource(R.drawable.ic_download_20dp)
                holder.downloadButton.visibility = View.VISIBLE
                holder.downloadProgressImage.visibility = View.GONE
            }
            // INVISIBLE keeps the button's space in the layout while the progress image is shown.
            DownloadState.OFFLINE_LOADING -> {
                holder.downloadProgressImage.visibility = View.VISIBLE
                holder.downloadButton.visibility = View.INVISIBLE
            }
            DownloadState.OFFLINE_READY -> {
                holder.downloadProgressImage.visibility = View.GONE
                holder.downloadButton.visibility = View.VISIBLE
                holder.downloadButton.setImageResource(R.drawable.ic_downloaded_20dp)
            }
            // REMOVING is drawn the same way as ONLINE_ONLY.
            DownloadState.REMOVING -> {
                holder.downloadButton.setImageResource(R.drawable.ic_download_20dp)
                holder.downloadProgressImage.visibility = View.GONE
                holder.downloadButton.visibility = View.VISIBLE
            }
            else -> {}
        }
    }
}
