/*
 * Maps the numeric subscription type codes to enum values through a companion map filled once from
 * values(). fromInt falls back to NO_SUBSCRIPTION for unknown codes, so 9 gives NO_SUBSCRIPTION
 * while 4 gives BUNDLE.
 */
package com.garvotix.music.core.data.legacy.entity

import java.util.LinkedHashMap

/**
 *
 * @type
 * 0 - no subscription
 * 1 - trial
 * 2 - standard
 * 3 - premium
 * 4 - bundle
 * 5 - addon
 * */
enum class SubStatusType(val value: Int) {
    NO_SUBSCRIPTION(0),
    TRIAL(1),
    STANDARD(2),
    PREMIUM(3),
    BUNDLE(4),
    ADDON(5);

    companion object {
        private val map: MutableMap<Int, SubStatusType> = LinkedHashMap()

        init {
            for (type in values()) {
                map[type.value] = type
            }
        }

        fun fromInt(type: Int): SubStatusType {
            return map[type] ?: NO_SUBSCRIPTION
        }
    }
}
