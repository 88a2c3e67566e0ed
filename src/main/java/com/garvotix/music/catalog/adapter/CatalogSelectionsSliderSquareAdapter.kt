/*
 * Matches shop windows of type "selection_slider" and shows each one as a single full-width
 * CatalogSelectionsSliderSquareHolder row. Binding passes the window's whole item list and its
 * name to the holder, and nothing is clickable or selectable.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsSliderSquareHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsSliderSquareAdapter : MultiAdapter.Adapter<CatalogSelectionsSliderSquareHolder, ShopWindowWithItems> {

    override fun isAdapterForObject(obj: Any): Boolean {
        // Only the type string separates this adapter from the rectangular slider one, which
        // accepts the same class with the type "selection_vertical".
        return (obj is ShopWindowWithItems && obj.shopwindow.type == "selection_slider")
    }

    override fun createViewHolder(parent: ViewGroup): CatalogSelectionsSliderSquareHolder {
        return CatalogSelectionsSliderSquareHolder(parent)
    }


    /**
     * Returns the span count it is given, so with a spanCount of 3 the row takes all three spans.
     */
    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int): Int {
        return spanCount
    }

    override fun bindViewHolder(holder: CatalogSelectionsSliderSquareHolder, item: ShopWindowWithItems) {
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
