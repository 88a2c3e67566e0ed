/*
 * Answers whether a playable counts as downloaded by calling hasDownload with 1 and the track's
 * id; the playable must be a Track, or the cast throws ClassCastException.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track

import kotlinx.coroutines.CoroutineScope

internal class NotificationControllerCreatePlayerNotificationIsDownloadedClosure2x1(
    private val playable: IPlayable
) : suspend CoroutineScope.() -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        DB.instance().hasDownload(1, (playable as Track).id)
}
