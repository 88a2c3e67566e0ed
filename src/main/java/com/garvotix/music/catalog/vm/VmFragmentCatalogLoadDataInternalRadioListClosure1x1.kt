/*
 * Suspend function object that ignores its scope and returns the parent's catalog getRadio result,
 * the cached or refreshed stations.
 */
package com.garvotix.music.catalog.vm

import com.garvotix.music.core.data.legacy.entity.Station

import kotlinx.coroutines.CoroutineScope

internal class VmFragmentCatalogLoadDataInternalRadioListClosure1x1(
    private val parent: VmFragmentCatalogLoadDataInternalClosure
) : suspend (CoroutineScope) -> ArrayList<Station> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<Station> {
        return parent.catalog.getRadio()
    }
}
