/*
 * Enumerates five download states; no transitions between them are defined here.
 */
package com.garvotix.music.core.data

enum class DownloadState {
    UNDEFINED,
    ONLINE_ONLY,
    OFFLINE_LOADING,
    OFFLINE_READY,
    REMOVING
}
