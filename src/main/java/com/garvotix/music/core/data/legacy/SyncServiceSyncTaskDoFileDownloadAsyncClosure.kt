/*
 * Streams a URLConnection body into a temporary file through a ByteBuffer kept on the SyncTask,
 * reporting to an IDownloadNotifier. onStart fires first, then onProgress with the cumulative byte
 * count no more than about once a second. onFinish then reports one of three outcomes: (false,
 * null) after the temp file is renamed to the result on end of stream, (true, null) after it is
 * deleted on a stop request, or (false, e) on an IOException.
 */
package com.garvotix.music.core.data.legacy

import android.os.SystemClock
import com.garvotix.music.core.data.legacy.SyncService.IDownloadNotifier
import com.garvotix.music.core.data.legacy.SyncService.SyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.channels.Channels

internal class SyncServiceSyncTaskDoFileDownloadAsyncClosure(
        private val task: SyncTask,
        private val notifier: IDownloadNotifier,
        private val connection: URLConnection,
        private val tmpFile: File,
        private val resultFile: File) : Runnable {

    override fun run() {
        notifier.onStart()
        try {
            val rbc = Channels.newChannel(connection.getInputStream())
            val fos = FileOutputStream(tmpFile)
            val fc = fos.channel
            var bytesRead: Int
            // The buffer lives on the task, so an 8 KB direct buffer is allocated once and reused
            // by later downloads of the same task.
            if (task.buffer == null) {
                task.buffer = ByteBuffer.allocateDirect(8192)
            }
            var lastProgressNotification = SystemClock.elapsedRealtime()
            var totalRead = 0
            do {
                bytesRead = rbc.read(task.buffer)
                // Finishing needs both end of stream and an empty buffer, so bytes left over from
                // a partial channel write are still flushed on later passes.
                if (bytesRead <= -1 && task.buffer!!.position() <= 0) {
                    // end of stream and everything written: keep the file
                    rbc.close()
                    fc.close()
                    tmpFile.renameTo(resultFile)
                    notifier.onFinish(false, null)
                    return
                }
                // flip, write, compact: write drains what it can, and compact moves any unwritten
                // bytes to the front for the next read.
                task.buffer?.flip()
                fc.write(task.buffer)
                task.buffer?.compact()
                totalRead += bytesRead
                if (SystemClock.elapsedRealtime() - lastProgressNotification > 1000) {
                    lastProgressNotification = SystemClock.elapsedRealtime()
                    notifier.onProgress(totalRead)
                }
            } while (!task.isStopRequested())
            // stopped before the end: drop the partial file
            rbc.close()
            fc.close()
            tmpFile.delete()
            notifier.onFinish(true, null)
        } catch (e: IOException) {
            notifier.onFinish(false, e)
        }

    }
}
