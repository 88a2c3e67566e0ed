/*
 * Recomputes whether the track with the given id can be downloaded separately and stores the
 * answer in the menu's _canBeDownloadedSeparately value.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainTrackMenuRefreshCanBeDownloadedSeparatelyClosure(
    private val vm: VmActivityMainTrackMenu,
    private val trackId: Int
) : suspend (CoroutineScope) -> Unit {

    /**
     * Both lookups run on bgDispatcher. Example: no file and no record gives true, while a file
     * without a record gives false.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // True when the file on disk and the library download record agree
        vm._canBeDownloadedSeparately.value =
            withContext(vm.bgDispatcher) {
                (vm.localStorageUtils.findTrackFile(trackId) != null) ==
                    DB.instance().hasDownload(1, trackId)
            }
    }
}
