/*
 * Sets a tracklist row's alpha from whether its item can play now, and runs as a coroutine body.
 */
package com.garvotix.music.core.holder

import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.IPlayable
import kotlinx.coroutines.CoroutineScope

// Dims the row when the track cannot be played right now.
internal class PlayerTracklistHolderUpdateCanPlayInlinedLetLambda1(
    private val playable: IPlayable,
    private val holder: PlayerTracklistHolder
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Items that are not a Track leave the row's alpha unchanged.
        if (playable !is Track) {
            return
        }

        if (playable.canPlayNow()) {
            // Resetting to 1f undoes any dimming set earlier on the same view.
            holder.itemView.alpha = 1f
        } else {
            holder.itemView.alpha = 0.35f
        }
    }
}
