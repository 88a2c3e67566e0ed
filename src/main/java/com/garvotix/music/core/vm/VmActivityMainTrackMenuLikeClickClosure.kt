/*
 * Likes or unlikes the menu's current track as a suspend block, closing the menu first and routing
 * users without collection access to the permission action instead.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainTrackMenuLikeClickClosure(
    private val vm: VmActivityMainTrackMenu
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The menu closes before every early return below.
        vm.showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (vm.track == null) return

        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return
        }

        // Toggle the like state of the current track
        withContext(vm.bgDispatcher) {
            // Example: a liked track is unliked by its id, while an unliked one is liked by
            // passing the whole Track.
            if (!DB.instance().isTrackLiked(vm.track.id)) {
                DB.instance().likeTrack(vm.track)
            } else {
                DB.instance().unlikeTrack(vm.track.id)
            }
        }
    }
}
