package com.garvotix.music.core.player

/**
 * Represents the current player mode.
 */
enum class PlayerMode {
    /** Playing a list of tracks (albums, playlists, etc.). */
    tracks,

    /** Playing a radio station. */
    station
}
