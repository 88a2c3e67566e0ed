/*
 * Acts as the suspending block that fetches an album by track id for the enclosing closure,
 * returning the API call's value, which may be null.
 */
package com.garvotix.music.album.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import kotlinx.coroutines.CoroutineScope

// Fetches the album containing the closure's track from the API
internal class VmFragmentAlbumLoadDataFromTrackIdAlbumFullClosure1x1(
    private val closure: VmFragmentAlbumLoadDataFromTrackIdClosure
) : suspend (CoroutineScope) -> AlbumFull? {

    override suspend fun invoke(scope: CoroutineScope): AlbumFull? {
        return API.getAlbumFromTrack(closure.trackId).value
    }
}
