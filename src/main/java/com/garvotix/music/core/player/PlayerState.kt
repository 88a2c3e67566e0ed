/*
 * Player states: idle, loading, playing or paused.
 */
package com.garvotix.music.core.player

enum class PlayerState {
  IDLE,
  LOADING,
  PLAYING,
  PAUSED
}
