/*
 * Shows a shop window of type "selection_day_album" as a full-width TracksCarouselHolder row,
 * built from the tracks and title of the window's first Selection. Unlike the other selection
 * adapters, it reports rows as clickable, and none are selectable in select mode.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems
import com.garvotix.music.core.holder.TracksCarouselHolder

class CatalogSelectionsDayalbumAdapter : MultiAdapter.Adapter<TracksCarouselHolder, ShopWindowWithItems> {

    override fun isAdapterForObject(obj: Any): Boolean {
        return (obj is ShopWindowWithItems && obj.shopwindow.type == "selection_day_album")
    }

    override fun createViewHolder(parent: ViewGroup): TracksCarouselHolder {
        return TracksCarouselHolder(parent)
    }

    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int): Int {
        return spanCount
    }

    override fun bindViewHolder(holder: TracksCarouselHolder, item: ShopWindowWithItems) {
        // Only the first element of items is read, and it must be a Selection. An empty list
        // throws IndexOutOfBoundsException, and any other element type throws ClassCastException.
        val tracks = (item.items[0] as Selection).tracks
        val title = (item.items[0] as Selection).getTitle()
        holder.setItems(tracks, title)
    }

    override fun addData(obj: ShopWindowWithItems?) {
        TODO("not implemented")
    }

    override fun isClickable(obj: ShopWindowWithItems): Boolean {
        return true
    }

    override fun isSelectableInSelectMode(): Boolean {
        return false
    }

    override fun onItemClick(item: ShopWindowWithItems) {
    }
}
