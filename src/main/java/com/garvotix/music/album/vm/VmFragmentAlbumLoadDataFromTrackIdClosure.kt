package com.garvotix.music.album.vm

import com.garvotix.music.core.data.legacy.entity.AlbumFull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentAlbumLoadDataFromTrackIdClosure(
    val album: VmFragmentAlbum,
    val trackId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        album.state.value = VmFragmentAlbum.State.LOADING
        // Resolve the album for the track in the background, then load it on the caller's context
        val albumFull: AlbumFull? = withContext(album.bgDispatcher, VmFragmentAlbumLoadDataFromTrackIdAlbumFullClosure1x1(this))
        if (albumFull != null) {
            album.loadData(albumId = albumFull.id)
        } else {
            album.state.value = VmFragmentAlbum.State.ERROR
        }
    }
}
