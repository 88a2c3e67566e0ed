package com.garvotix.music.core.data.legacy.entity

/**
 * Lists subscription period kinds; toString returns the text that SubPrice compares against.
 */
enum class SubPriceType(private val value: String) {
    UNKNOWN("Unknown"),
    DAILY("day"),
    MONTHLY("month"),
    ADDON("addon");

    override fun toString(): String = value
}
