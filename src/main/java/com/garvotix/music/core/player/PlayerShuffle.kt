/*
 * Shuffle modes the player can be in: off, on or manual.
 */
package com.garvotix.music.core.player

enum class PlayerShuffle {
  OFF,
  ON,
  MANUAL
}
