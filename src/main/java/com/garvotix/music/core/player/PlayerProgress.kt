package com.garvotix.music.core.player

/**
 * Represents the current playback progress.
 *
 * @param progressSec Current playback position in seconds.
 * @param durationSec Total track duration in seconds.
 */
data class PlayerProgress(
    val progressSec: Long,
    val durationSec: Long
)
