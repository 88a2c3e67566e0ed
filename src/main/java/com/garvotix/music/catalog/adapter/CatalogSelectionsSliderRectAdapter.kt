/*
 * Matches shop windows of type "selection_vertical" and shows each one as a single full-width
 * CatalogSelectionsSliderRectHolder row. Binding passes the window's whole item list and its name
 * to the holder, and nothing is clickable or selectable.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsSliderRectHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsSliderRectAdapter : MultiAdapter.Adapter<CatalogSelectionsSliderRectHolder, ShopWindowWithItems> {

    override fun isAdapterForObject(obj: Any): Boolean {
        // Only the type string separates this adapter from the square slider one, which accepts
        // the same class with the type "selection_slider".
        return (obj is ShopWindowWithItems && obj.shopwindow.type == "selection_vertical")
    }

    override fun createViewHolder(parent: ViewGroup): CatalogSelectionsSliderRectHolder {
        return CatalogSelectionsSliderRectHolder(parent)
    }


    /**
     * Returns the span count it is given, so with a spanCount of 2 the row takes both spans.
     */
    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int): Int {
        return spanCount
    }

    override fun bindViewHolder(holder: CatalogSelectionsSliderRectHolder, item: ShopWindowWithItems) {
        val items = item.items
        holder.setItems(items, item.shopwindow.name)
    }

    override fun addData(obj: ShopWindowWithItems?) {
        TODO("not implemented")
    }

    override fun onItemClick(obj: ShopWindowWithItems) {
    }

    override fun isClickable(obj: ShopWindowWithItems): Boolean {
        return false
    }

    override fun isSelectableInSelectMode(): Boolean {
        return false
    }
}
