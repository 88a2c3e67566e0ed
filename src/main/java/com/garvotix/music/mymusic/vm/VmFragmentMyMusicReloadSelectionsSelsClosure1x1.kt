/*
 * Returns the database's liked selections copied into a fresh ArrayList, so later changes to the
 * result leave the source collection alone.
 */
package com.garvotix.music.mymusic.vm

import com.garvotix.music.core.data.legacy.db.DB

import com.garvotix.music.core.data.legacy.entity.Selection
import kotlinx.coroutines.CoroutineScope

internal class VmFragmentMyMusicReloadSelectionsSelsClosure1x1 : suspend (CoroutineScope) -> ArrayList<Selection> {
    override suspend fun invoke(scope: CoroutineScope) = ArrayList(DB.instance().likedSelections)
}
