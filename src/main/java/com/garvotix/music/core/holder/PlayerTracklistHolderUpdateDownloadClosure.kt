/*
 * Updates a tracklist row's download icon and progress bar from the holder's download state. An
 * undefined state is first worked out on the IO dispatcher from the local file and the download
 * table. The result is stored on the holder and then drawn by calling holder.updateDownload().
 */
package com.garvotix.music.core.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.garvotix.music.R
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlayerTracklistHolderUpdateDownloadClosure(
    private val holder: PlayerTracklistHolder
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The item is read once, so the type check and both casts below use the same item even if
        // holder.currentItem changes meanwhile.
        val trackRef = AtomicReference<IPlayable?>()
        trackRef.set(holder.currentItem)

        if (trackRef.get() !is Track) {
            return
        }

        when (holder.downloadState) {
            DownloadState.UNDEFINED -> {
                // Resolve the state off the main thread, then refresh the views.
                withContext(Dispatchers.IO) {
                    // A local file takes priority, so a track that has one is OFFLINE_READY even
                    // if a download entry exists.
                    if ((trackRef.get() as Track).findLocalFile() != null) {
                        holder.downloadState = DownloadState.OFFLINE_READY
                    } else if (DB.instance().hasDownload(1, (trackRef.get() as Track).id)) {
                        holder.downloadState = DownloadState.OFFLINE_LOADING
                    } else {
                        holder.downloadState = DownloadState.ONLINE_ONLY
                    }
                }
                // Inside the IO block only the state is assigned; views are updated only outside
                // it.
                holder.updateDownload()
            }

            DownloadState.ONLINE_ONLY -> {
                // INVISIBLE keeps the icon's layout space, while GONE frees the progress bar's
                // space.
                holder.itemView.findViewById<ImageView>(R.id.downloaded).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.download_progress).visibility = View.GONE
            }

            DownloadState.OFFLINE_LOADING -> {
                holder.itemView.findViewById<ImageView>(R.id.downloaded).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.download_progress).visibility = View.VISIBLE
            }

            DownloadState.OFFLINE_READY -> {
                holder.itemView.findViewById<ImageView>(R.id.downloaded).visibility = View.VISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.download_progress).visibility = View.GONE
            }

            // REMOVING hides both views, like ONLINE_ONLY.
            DownloadState.REMOVING -> {
                holder.itemView.findViewById<ImageView>(R.id.downloaded).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.download_progress).visibility = View.GONE
            }

            else -> {
            }
        }
    }
}
