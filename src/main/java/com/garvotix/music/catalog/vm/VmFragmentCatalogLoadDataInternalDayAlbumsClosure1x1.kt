/*
 * Suspend function object that ignores its scope and returns the parent's catalog getDayAlbums
 * result, the fetched day-album selection details.
 */
package com.garvotix.music.catalog.vm

import com.garvotix.music.core.data.legacy.entity.Selection

import kotlinx.coroutines.CoroutineScope

internal class VmFragmentCatalogLoadDataInternalDayAlbumsClosure1x1(
    private val parent: VmFragmentCatalogLoadDataInternalClosure
) : suspend (CoroutineScope) -> ArrayList<Selection> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<Selection> {
        return parent.catalog.getDayAlbums()
    }
}
