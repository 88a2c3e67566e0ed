/*
 * Fetches lyrics for a track id on the background dispatcher and publishes them to the player's
 * updateLyrics; when lyrics arrive, it also saves them onto the stored track.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Loading lyrics and storing them with the track
 */
internal class VmActivityMainPlayerLoadLyricsClosure(
    private val player: VmActivityMainPlayer,
    private val id: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val lyrics = withContext(player.bgDispatcher) {
            try {
                API.getLyrics(id)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // Set even on null, replacing any earlier value.
        player.updateLyrics.value = lyrics
        if (lyrics !== null) {
            val track = DB.instance().getTrackById(id)
            track.lyrics = lyrics
            track.hasLyrics = true
            DB.instance().addOrUpdateTrack(track)
        }
    }
}
