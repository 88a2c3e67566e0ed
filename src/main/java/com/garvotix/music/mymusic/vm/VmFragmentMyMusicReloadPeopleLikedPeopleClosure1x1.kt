package com.garvotix.music.mymusic.vm

import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineScope

internal class VmFragmentMyMusicReloadPeopleLikedPeopleClosure1x1 : suspend (CoroutineScope) -> ArrayList<*> {
    override suspend fun invoke(scope: CoroutineScope) = ArrayList(DB.instance().likedPeoples)
}
