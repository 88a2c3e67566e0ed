/*
 * Declares string keys for liking and unliking tracks, albums, people and selections, plus one for
 * changed likes; each value equals its constant's name.
 */
package com.garvotix.music.core.data

interface ILikes {

    companion object {

        const val ACTION_LIKE_TRACK = "ACTION_LIKE_TRACK"
        const val ACTION_LIKE_ALBUM = "ACTION_LIKE_ALBUM"
        const val ACTION_LIKE_PEOPLE = "ACTION_LIKE_PEOPLE"
        const val ACTION_LIKE_SELECTION = "ACTION_LIKE_SELECTION"

        /**
         * The unlike keys pair one for one with the four like keys above.
         */
        const val ACTION_UNLIKE_TRACK = "ACTION_UNLIKE_TRACK"
        const val ACTION_UNLIKE_ALBUM = "ACTION_UNLIKE_ALBUM"
        const val ACTION_UNLIKE_PEOPLE = "ACTION_UNLIKE_PEOPLE"
        const val ACTION_UNLIKE_SELECTION = "ACTION_UNLIKE_SELECTION"

        const val LIKES_CHANGED = "LIKES_CHANGED"
    }
}
