/*
 * Declares three parent kinds for a track holder, with no behaviour attached.
 */
package com.garvotix.music.core.data

enum class TrackHolderParentType {
    UNKNOWN,
    COMMON,
    PLAYLIST
}
