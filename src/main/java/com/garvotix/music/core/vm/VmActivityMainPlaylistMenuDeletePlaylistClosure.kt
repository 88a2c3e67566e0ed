/*
 * Deletes a playlist as a coroutine body. A background step is given this object, so it can reach
 * the shared playlistId and result references. Once that step returns, a sync starts and the
 * outcome is published.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainPlaylistMenuDeletePlaylistClosure(
    val menu: VmActivityMainPlaylistMenu,
    val playlistId: AtomicReference<Int?>,
    val result: AtomicReference<ApiResultCode?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs the delete request off the main thread; it fills [result].
        withContext(menu.bgDispatcher, VmActivityMainPlaylistMenuDeletePlaylistClosure1x1(this))
        LikesAndPlaylistsSyncService.startSync(menu.app)
        // Whatever the background step left in result is published, so null is posted if it never
        // set it.
        menu.deletePlaylistResult.value = result.get()
    }
}
