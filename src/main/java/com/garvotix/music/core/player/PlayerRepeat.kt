package com.garvotix.music.core.player

/**
 * Represents the repeat mode of the player.
 */
enum class PlayerRepeat {
    /** No repeat. */
    NONE,

    /** Repeat the whole list. */
    ALL,

    /** Repeat the current track. */
    ONE
}
