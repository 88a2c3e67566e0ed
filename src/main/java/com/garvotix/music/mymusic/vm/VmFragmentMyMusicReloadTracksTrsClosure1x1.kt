/*
 * Returns the database's liked tracks copied into a fresh ArrayList, so later changes to the
 * result leave the source collection alone.
 */
package com.garvotix.music.mymusic.vm

import com.garvotix.music.core.data.legacy.db.DB

import com.garvotix.music.core.data.legacy.entity.Track
import kotlinx.coroutines.CoroutineScope

internal class VmFragmentMyMusicReloadTracksTrsClosure1x1 : suspend (CoroutineScope) -> ArrayList<Track> {
    override suspend fun invoke(scope: CoroutineScope) =  ArrayList(DB.instance().likedTracks)
}
