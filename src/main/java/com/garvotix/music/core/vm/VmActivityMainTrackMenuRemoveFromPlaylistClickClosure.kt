/*
 * Removes the menu's current track from the given playlist through the API on the background
 * dispatcher, then publishes the result code to the menu; only a successful removal starts both
 * sync services.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.Playlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainTrackMenuRemoveFromPlaylistClickClosure(
    private val vm: VmActivityMainTrackMenu,
    private val playlist: Playlist
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The menu is closed before any work, even when there is no track.
        vm.showTrackMenu.value = TrackHolderParentType.UNKNOWN

        if (vm.track == null) return

        val resultCode =
            withContext(vm.bgDispatcher) {
                API.removeTrackFromPlaylist(playlist.id, vm.track.id).resultCode
            }

        if (resultCode == ApiResultCode.SUCCESS) {
            LikesAndPlaylistsSyncService.startSync(vm.app)
            SyncService.startSync(vm.app)
        }

        // Every result code, success or not, is posted so observers can react to it.
        vm.deleteTrackFromPlaylistResultCode.value = resultCode
    }
}
