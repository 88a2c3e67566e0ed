/*
 * Fetches the next page of "listen-tracks" recommendations on the view model's background
 * dispatcher. It posts that page's tracks to listenedTracksMore, then broadcasts an end-of-loading
 * intent that carries the page count only when a result came back.
 */
package com.garvotix.music.mymusic.vm

import android.content.Intent

import com.garvotix.music.core.data.legacy.api.API

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentMyMusicGetMoreListenedTracksClosure(
    private val vm: VmFragmentMyMusic
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The page requested is vm.currentPage as it stands; nothing here moves it forward.
        val result = withContext(vm.bgDispatcher) { API.getRecommendationsPage("listen-tracks", vm.currentPage) }
        val load = Intent("ACTION_LOAD_MORE_LISTENED_TRACKS_ENDED")
        result.value?.let { showCase ->
            load.putExtra("EXTRA_LISTENED_TRACKS_PAGES_COUNT", showCase.pages)
            // postValue hands the list to observers on the main thread, whichever thread this
            // coroutine resumes on.
            vm.listenedTracksMore.postValue(showCase.tracks)
        }
        // The end of loading is announced even when no page came back
        vm.bm.sendBroadcast(load)
    }
}
