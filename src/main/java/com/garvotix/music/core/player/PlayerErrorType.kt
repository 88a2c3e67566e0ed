/*
 * The kinds of player error, with NONE meaning no error.
 */
package com.garvotix.music.core.player

enum class PlayerErrorType {
    NONE,
    NOT_AUTHORIZED,
    SOURCE_ERROR
}
