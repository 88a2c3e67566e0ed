/*
 * Acts as the notifier for the second part of a combined track download. Progress counts bytes
 * already finished (mFinalTrackLength) plus this part's totalRead against mFinalTotalLength. It
 * then publishes through SyncService's static fields, a broadcast and sendDownloadProgress. On
 * finish it stores the outcome in one-element arrays before releasing mLatch for the waiting
 * thread.
 */
package com.garvotix.music.core.data.legacy

import android.content.Intent
import android.os.Parcelable
import com.garvotix.music.core.data.legacy.SyncService.IDownloadNotifier
import com.garvotix.music.core.data.legacy.SyncService.SyncTask
import com.garvotix.music.core.data.legacy.entity.Track
import java.util.concurrent.CountDownLatch

class SyncServiceSyncTaskDownloadTrackClosure2(
    private val mParent: SyncTask,
    private val mCoverLength: Int,
    private val mFinalTrackLength: Int,
    private val mFinalTotalLength: Int,
    private val mTrack: Track,
    private val mResultInterrupted: BooleanArray,
    private val mResultError: Array<Exception?>,
    private val mLatch: CountDownLatch
) : IDownloadNotifier {

    override fun onStart() {

    }

    override fun onProgress(totalRead: Int) {
        // For example, mFinalTrackLength 8,000,000 plus totalRead 1,000,000 over mFinalTotalLength
        // 10,000,000 gives 90.
        SyncService.currentTrackProgress = ((totalRead.toFloat() + mFinalTrackLength) / mFinalTotalLength * 100.0f).toInt()
        val state = Intent("DOWNLOAD_STATE_CHANGED")
        state.putExtra("EXTRA_TRACK", mTrack as Parcelable)
        mParent.syncService.bm.sendBroadcast(state)
        mParent.syncService.sendDownloadProgress(mTrack.id, 1, SyncService.currentTrackProgress)
    }

    override fun onFinish(interrupted: Boolean, error: Exception?) {
        // An interruption resets the current track id and progress to 0 and sends an update with
        // no percentage.
        if (interrupted) {
            SyncService.currentTrackId = 0
            SyncService.currentTrackProgress = 0

            mParent.syncService.sendDownloadProgress(mTrack.id, 1)
        }

        // The results must be written before countDown, otherwise the thread released from await
        // could read stale values.
        mResultInterrupted[0] = interrupted
        mResultError[0] = error
        mLatch.countDown()
    }
}
