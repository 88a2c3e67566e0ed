/*
 * Two plain constants naming SMS or call authentication.
 */
package com.garvotix.music.core.standalone.utils.enums

enum class State {
    AUTH_SMS,
    AUTH_CALL
}
