/*
 * Declares two string keys, one for changed playlists and one for a playlist extra.
 */
package com.garvotix.music.core.data

interface IPlaylists {

    companion object {

        const val PLAYLISTS_CHANGED = "PLAYLISTS_CHANGED"
        const val EXTRA_PLAYLIST = "EXTRA_PLAYLIST"
    }
}
