/*
 * Maps the numeric subscription status codes listed below to enum values through a lookup that the
 * companion's init fills once. fromInt returns NO_SUBSCRIPTION for any unknown code, so 7 yields
 * NO_SUBSCRIPTION.
 */
package com.garvotix.music.core.data.legacy.entity

import java.util.LinkedHashMap

/**
 *
 * @status
 * 0 - no subscription
 * 1 - active subscription
 * 2 - suspend subscription - no money
 * 3 - stopped subscription
 *
 * */
enum class SubStatusStatus(val value: Int) {
    NO_SUBSCRIPTION(0),
    ACTIVE_SUBSCRIPTION(1),
    SUSPEND_SUBSCRIPTION_NO_MONEY(2),
    STOPPED_SUBSCRIPTION(3);

    companion object {
        private val map: MutableMap<Int, SubStatusStatus> = LinkedHashMap()

        init {
            for (type in values()) {
                map[type.value] = type
            }
        }

        fun fromInt(type: Int): SubStatusStatus {
            return map[type] ?: NO_SUBSCRIPTION
        }
    }
}
