/*
 * Fills the catalog's item list by fetching each section on catalog.bgDispatcher and adding it
 * back on the calling context. Sections come in a fixed order: shop windows, banner, radio list or
 * radio depending on isBeeline, day albums, notification, then news.
 */
package com.garvotix.music.catalog.vm

import com.garvotix.music.catalog.adapter.CatalogRadioAdapter
import com.garvotix.music.core.data.legacy.db.DB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Loads the catalog sections one after another on the background dispatcher
 * and adds each of them to the list of items.
 */
internal class VmFragmentCatalogLoadDataInternalClosure(
    val catalog: VmFragmentCatalog
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Shop windows are read in the order stored under "sw_order", and their content is built
        // off the calling dispatcher.
        val shopwindows = withContext(catalog.bgDispatcher) {
            val order = DB.instance().getOrder("sw_order")
            val shopWindows = DB.instance().getShopwindowsByIDs(order)
            catalog.getShopWindowsContent(shopWindows)
        }
        // Clearing after the fetch keeps old items visible while loading and stops a reload from
        // duplicating sections.
        catalog.items.clear()
        shopwindows.forEach {
            catalog.addItemToList(it)
        }
        catalog.addBannerIfNeed()

        if (catalog.isBeeline) {
            val radiolist = withContext(
                catalog.bgDispatcher,
                VmFragmentCatalogLoadDataInternalRadioListClosure1x1(this)
            )
            if (radiolist.isNotEmpty()) {
                // With five items the radio list lands at index 2, third in the list; with fewer
                // than two it is appended.
                if (catalog.items.size >= 2) {
                    catalog.addItemToList(CatalogRadioAdapter.RadioList(radiolist), 2)
                } else {
                    catalog.addItemToList(CatalogRadioAdapter.RadioList(radiolist))
                }
            }
        }

        val dayAlbums = withContext(
            catalog.bgDispatcher,
            VmFragmentCatalogLoadDataInternalDayAlbumsClosure1x1(this)
        )
        catalog.fillDayAlbums(dayAlbums)
        catalog.addNotificationIfNeed()
        // Only one radio section is ever added, chosen by isBeeline.
        if (!catalog.isBeeline) {
            val r = withContext(catalog.bgDispatcher) {
                catalog.getRadio()
            }
            catalog.addRadio(r)
        }
        val news = withContext(
            catalog.bgDispatcher,
            VmFragmentCatalogLoadDataInternalNewsListClosure1x1(this)
        )
        catalog.addNews(news)
    }
}
