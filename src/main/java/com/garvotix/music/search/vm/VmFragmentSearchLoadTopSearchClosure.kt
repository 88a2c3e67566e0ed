/*
 * Suspending coroutine body that collects the album, track and artist category ids and, if all are
 * positive, runs a follow-up closure with them on the background dispatcher.
 */
package com.garvotix.music.search.vm

import com.garvotix.music.core.data.FlavorConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

internal class VmFragmentSearchLoadTopSearchClosure(
    val search: VmFragmentSearch
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val ids = listOf(FlavorConstants.ALBUMS_ID, FlavorConstants.TRACKS_ID, FlavorConstants.ARTISTS_ID)
        val idsRef = AtomicReference<List<Int>?>(ids)
        // Top search is only loaded when every category id is configured
        if (ids.any { it <= 0 }) return

        // The id list is handed on wrapped in an AtomicReference, not as a bare list.
        withContext(search.bgDispatcher, VmFragmentSearchLoadTopSearchClosure1x2(search, idsRef))
    }
}
