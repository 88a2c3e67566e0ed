/*
 * Reports a playable's liked state by reading its isLiked property, without suspending or using
 * the coroutine scope.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.data.legacy.entity.IPlayable
import kotlinx.coroutines.CoroutineScope

internal class NotificationControllerCreatePlayerNotificationIsLikedClosure2x1(
    private val playable: IPlayable
) : suspend CoroutineScope.() -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = playable.isLiked
}
