/*
 * Listens for local broadcasts about downloading and removing one content item and turns them into
 * a DownloadState and progress value for a subclass. The constructor's contentType picks the
 * type-specific download and remove action names, while the progress action is shared by all
 * types. A subclass supplies contentId and updateState. subscribe must be called with a
 * LocalBroadcastManager before any update arrives, and unsubscribe with the same manager stops
 * them.
 */
package com.garvotix.music.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.DownloadState

abstract class DownloadIntentReceiveHelper(private val contentType: Int) : BroadcastReceiver() {

    /**
     * Read on every broadcast rather than stored, so a subclass may change it between events.
     */
    abstract val contentId: Int
    abstract fun updateState(
        state: DownloadState,
        progress: Int
    )

    private val intentProgress: String = "ACTION_DOWNLOAD_PROGRESS"
    private val intentDownload: String
    private val intentRemove: String

    init {
        // 1 = track, 2 = album, 3 = playlist, 4 = selection
        when (contentType) {
            1 -> {
                intentDownload = "ACTION_DOWNLOAD_TRACK"
                intentRemove = "ACTION_REMOVE_TRACK"
            }
            2 -> {
                intentDownload = "ACTION_DOWNLOAD_ALBUM"
                intentRemove = "ACTION_REMOVE_ALBUM"
            }
            3 -> {
                intentDownload = "ACTION_DOWNLOAD_PLAYLIST"
                intentRemove = "ACTION_REMOVE_PLAYLIST"
            }
            4 -> {
                intentDownload = "ACTION_DOWNLOAD_SELECTION"
                intentRemove = "ACTION_REMOVE_SELECTION"
            }
            else -> {
                // Any other value fails construction, so every helper that exists holds a valid
                // pair of action names.
                throw IllegalArgumentException("Undefined contentType: $contentType")
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        val type = intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0)
        val id = intent.getIntExtra("KEY_DOWNLOAD_ID", -1)

        // The type check applies only to the shared progress action, since the download and remove
        // action names already carry the type. Because contentType is always 1 to 4, a progress
        // intent missing the type extra (read as 0) is always dropped.
        if (type != this.contentType && intent.action == intentProgress) return
        // The id defaults to -1 when the extra is absent, so such an intent reaches updateState
        // only if contentId is -1.
        if (id != this.contentId) return

        var state = DownloadState.UNDEFINED
        var progress = 0

        when (intent.action) {
            intentDownload -> {
                state = DownloadState.OFFLINE_LOADING
            }
            intentProgress -> {
                progress = intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", -1)
                // A progress intent without the progress extra leaves state UNDEFINED and passes
                // -1 as progress. For example, progress 40 with a matching type and id gives
                // OFFLINE_LOADING with 40.
                if (progress != -1) {
                    state = DownloadState.OFFLINE_LOADING
                }
            }
            intentRemove -> {
                state = DownloadState.REMOVING
            }
        }

        this.updateState(state, progress)
    }

    fun subscribe(bm: LocalBroadcastManager) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(intentDownload)
        intentFilter.addAction(intentProgress)
        intentFilter.addAction(intentRemove)
        bm.registerReceiver(this, intentFilter)
    }

    fun unsubscribe(bm: LocalBroadcastManager) {
        bm.unregisterReceiver(this)
    }
}
