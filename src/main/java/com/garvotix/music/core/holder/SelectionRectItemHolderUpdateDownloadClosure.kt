/*
 * Shows or hides a holder's download status image according to its download state. An undefined
 * state is first resolved from the database on the IO dispatcher, after which the holder's
 * updateDownload is called.
 */
package com.garvotix.music.core.holder

import android.view.View
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.db.DB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SelectionRectItemHolderUpdateDownloadClosure(
    private val holder: SelectionRectItemHolder
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (holder.downloadState) {
            DownloadState.UNDEFINED -> {
                // Resolve the state from the database off the main thread, then render it
                withContext(Dispatchers.IO) {
                    val sel = holder.selection
                    // Without a selection there is nothing to look up, so the item is treated as
                    // ONLINE_ONLY.
                    if (sel == null)
                        holder.downloadState =
                            DownloadState.ONLINE_ONLY
                    else {
                        // A completed download record gives OFFLINE_READY; otherwise any existing
                        // download entry gives OFFLINE_LOADING, and no entry gives ONLINE_ONLY.
                        val download = DB.instance().getDownload(4, sel.id)
                        if (download != null && download.isCompleted) holder.downloadState =
                            DownloadState.OFFLINE_READY else if (DB.instance().hasDownload(
                                4, sel.id
                            )
                        ) holder.downloadState =
                            DownloadState.OFFLINE_LOADING else holder.downloadState =
                            DownloadState.ONLINE_ONLY
                    }
                }

                holder.updateDownload()
            }

            // REMOVING hides the image like ONLINE_ONLY, while any other state, such as
            // OFFLINE_LOADING, leaves its visibility unchanged.
            DownloadState.ONLINE_ONLY -> holder.downloadStatusImage.visibility = View.GONE
            DownloadState.OFFLINE_READY -> holder.downloadStatusImage.visibility = View.VISIBLE
            DownloadState.REMOVING -> holder.downloadStatusImage.visibility = View.GONE
            else -> {}
        }
    }
}
