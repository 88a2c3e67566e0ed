/*
 * Sets the player's _canBeDownloadedSeparately flag for a Track by comparing two background
 * checks; a null or non-Track playable sets it to false.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Check if we can download track separately right now
 */
internal class VmActivityMainPlayerRefreshCanBeDownloadedSeparatelyClosure(
    private val player: VmActivityMainPlayer,
    private val playable: IPlayable?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (playable !== null && playable is Track) {
            // This is parsed as (file found) == (download record exists), so the flag is true when
            // both hold or both are absent; for example, no file and no record gives true.
            player._canBeDownloadedSeparately.value =
                withContext(player.bgDispatcher) { player.localStorageUtils.findTrackFile(playable.id) != null == DB.instance().hasDownload(1, playable.id) }
        } else {
            player._canBeDownloadedSeparately.value = false
        }
    }
}
