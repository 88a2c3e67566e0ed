/*
 * Four plain constants for UI states; none carries fields or behavior.
 */
package com.garvotix.music.core.standalone.utils.enums

enum class UiState {
    LOADING,
    BUTTON,
    DISABLE,
    CLICKABLE
}
