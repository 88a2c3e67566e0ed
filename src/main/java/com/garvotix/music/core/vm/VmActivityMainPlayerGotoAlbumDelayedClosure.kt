/*
 * Looks up the album for the track's id_int on the background dispatcher and asks the player's
 * navigation to show it.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Opens the album of the given track
 */
internal class VmActivityMainPlayerGotoAlbumDelayedClosure(
    private val player: VmActivityMainPlayer,
    private val track: Track
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(player.bgDispatcher) {
            val album = API.getAlbumFromTrack(track.id_int).value
            // If the lookup finds no album, the block ends without navigating or reporting
            // anything.
            if (album != null) {
                player.navigation.showAlbum(album)
            }
        }
    }
}
