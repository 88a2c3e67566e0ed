/*
 * Returns the API's listened-track showcases directly, with no dispatcher switch, so the caller's
 * coroutine context decides which thread the request runs on.
 */
package com.garvotix.music.mymusic.vm

import com.garvotix.music.core.data.legacy.api.API

import com.garvotix.music.core.data.legacy.entity.ShowCase
import kotlinx.coroutines.CoroutineScope

internal class VmFragmentMyMusicReloadListenedTracksListenedClosure1x1 : suspend (CoroutineScope) -> ArrayList<ShowCase> {
    override suspend fun invoke(scope: CoroutineScope) = API.getRecommendationsListen()
}
