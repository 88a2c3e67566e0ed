/*
 * Renames the playlist currently held in menu.playlistInfo. It sends the new name to the API in
 * the background, starts a sync only on success, and then publishes the message and result code.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.api.API
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainPlaylistMenuRenamePlaylistClosure(
    private val menu: VmActivityMainPlaylistMenu,
    private val newName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The menu is hidden before the id check, so it closes even when no playlist is loaded and
        // no request is sent.
        menu.showPlaylistMenu.value = false
        val playlistId = menu.playlistInfo?.playlist?.id ?: return
        val result =
            withContext(menu.bgDispatcher) {
                API.editPlaylist(playlistId, newName, false)
            }
        if (result.resultCode == ApiResultCode.SUCCESS) {
            LikesAndPlaylistsSyncService.startSync(menu.app)
        }
        // The message is stored before the result value is posted, so observers of
        // renamePlaylistResult see the matching message; a null message becomes empty.
        menu.renamePlaylistMessage = result.message ?: ""
        menu.renamePlaylistResult.value = result.resultCode
    }
}
