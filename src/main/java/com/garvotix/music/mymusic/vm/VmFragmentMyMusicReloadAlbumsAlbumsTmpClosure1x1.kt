/*
 * Returns the database's liked full albums copied into a fresh ArrayList, so later changes to the
 * result leave the source collection alone.
 */
package com.garvotix.music.mymusic.vm

import com.garvotix.music.core.data.legacy.db.DB

import com.garvotix.music.core.data.legacy.entity.AlbumFull
import kotlinx.coroutines.CoroutineScope

internal class VmFragmentMyMusicReloadAlbumsAlbumsTmpClosure1x1 : suspend (CoroutineScope) -> ArrayList<AlbumFull> {
    override suspend fun invoke(scope: CoroutineScope) = ArrayList(DB.instance().likedFullAlbums)
}
