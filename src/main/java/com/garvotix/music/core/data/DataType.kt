/*
 * Enumerates content kinds; UNDEFINED comes first, with ordinal zero.
 */
package com.garvotix.music.core.data

enum class DataType {
    UNDEFINED,
    ARTIST,
    ALBUM,
    LISTENED_TRACKS,
    LOADED_TRACKS,
    TRACK,
    SELECTION,
    PLAYLIST,
    PLAYER
}
