/*
 * Checks on the view model's background dispatcher whether its current playlist is downloaded,
 * then publishes the answer to the view model's download flag.
 */
package com.garvotix.music.playlist.vm

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

// Checks on the background dispatcher whether the current playlist is downloaded and publishes the result
internal class VmFragmentPlaylistUpdateDownloadStatusClosure(
    private val vm: VmFragmentPlaylist
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Starts at false, so a null playlist publishes false.
        val downloaded = AtomicReference<Boolean?>(false)
        vm.playlist.value?.let { playlist ->
            withContext(
                vm.bgDispatcher,
                VmFragmentPlaylistUpdateDownloadStatusInvokeSuspendInlinedLetLambda1x1(playlist, this, downloaded)
            )
        }
        // Comparing with true turns a null result into false.
        vm._isDownloaded.value = downloaded.get() == true
    }
}
