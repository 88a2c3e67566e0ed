/*
 * Acts as the notifier for a cover download. It ignores start and progress and records only the
 * error, which is null on success or stop, into mResultError[0]. It then counts down mLatch so the
 * waiting thread can read that error.
 */
package com.garvotix.music.core.data.legacy

import com.garvotix.music.core.data.legacy.SyncService.IDownloadNotifier
import java.util.concurrent.CountDownLatch

class SyncServiceSyncTaskLoadCoverClosure(
    private val mResultError: Array<Exception?>,
    private val mLatch: CountDownLatch
) : IDownloadNotifier {

    override fun onStart() {

    }

    override fun onProgress(totalRead: Int) {

    }

    override fun onFinish(interrupted: Boolean, error: Exception?) {
        mResultError[0] = error
        mLatch.countDown()
    }
}
