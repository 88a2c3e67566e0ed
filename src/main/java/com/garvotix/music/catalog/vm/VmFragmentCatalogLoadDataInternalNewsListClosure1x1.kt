/*
 * Suspend function object that ignores its scope and returns the parent's catalog getNews result,
 * an empty list on failure.
 */
package com.garvotix.music.catalog.vm

import com.garvotix.music.core.data.legacy.entity.Album

import kotlinx.coroutines.CoroutineScope

internal class VmFragmentCatalogLoadDataInternalNewsListClosure1x1(
    private val parent: VmFragmentCatalogLoadDataInternalClosure
) : suspend (CoroutineScope) -> List<Album> {

    override suspend fun invoke(scope: CoroutineScope): List<Album> {
        return parent.catalog.getNews()
    }
}
