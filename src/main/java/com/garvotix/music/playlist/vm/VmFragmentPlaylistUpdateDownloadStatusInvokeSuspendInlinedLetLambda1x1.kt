/*
 * Looks up the download record for the playlist's id through DB.instance().getDownload and stores
 * its isCompleted flag in the shared reference. A missing record or a null flag stores false, so
 * after invoke the reference always holds true or false.
 */
package com.garvotix.music.playlist.vm

import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Reads the playlist's download record and stores whether it is complete
internal class VmFragmentPlaylistUpdateDownloadStatusInvokeSuspendInlinedLetLambda1x1(
    private val playlist: Playlist,
    private val closure: VmFragmentPlaylistUpdateDownloadStatusClosure,
    private val downloaded: AtomicReference<Boolean?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        downloaded.set(DB.instance().getDownload(3, playlist.id)?.isCompleted ?: false)
    }
}
