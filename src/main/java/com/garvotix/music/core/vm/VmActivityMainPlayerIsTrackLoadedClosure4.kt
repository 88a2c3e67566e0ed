/*
 * Answers whether the track is stored locally, either from a download record or from a local file.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track
import kotlinx.coroutines.CoroutineScope

/**
 * Checks if track is loaded to storage
 */
internal class VmActivityMainPlayerIsTrackLoadedClosure4(
    private val track: Track
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The database check runs first, and the file lookup only happens when no record exists.
        return if (DB.instance().hasDownload(1, track.id)) true else track.findLocalFile() != null
    }
}
