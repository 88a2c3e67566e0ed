/*
 * Serializable pair of a bonus state and its remaining days.
 */
package com.garvotix.music.core.data

import java.io.Serializable

class BonusStatus(
    val state: BonusState,
    val daysLeft: Int
) : Serializable
