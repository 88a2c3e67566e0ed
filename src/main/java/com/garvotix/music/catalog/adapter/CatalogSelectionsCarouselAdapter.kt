/*
 * Shows a shop window whose type is "selection_carousel" as one full-width
 * CatalogSelectionsCarouselHolder row. On binding, the holder gets the window's items and a
 * CoverProvider that looks up wide and square cover strings by id in the same shop window. Rows
 * are not clickable or selectable.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsCarouselHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsCarouselAdapter : MultiAdapter.Adapter<CatalogSelectionsCarouselHolder, ShopWindowWithItems> {

    override fun isAdapterForObject(obj: Any): Boolean {
        // Both the class and the exact type string must match, so a ShopWindowWithItems typed
        // "selection_slider" gets false here.
        return (obj is ShopWindowWithItems && obj.shopwindow.type == "selection_carousel")
    }

    override fun createViewHolder(parent: ViewGroup): CatalogSelectionsCarouselHolder {
        return CatalogSelectionsCarouselHolder(parent)
    }


    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int): Int {
        return spanCount
    }

    override fun bindViewHolder(holder: CatalogSelectionsCarouselHolder, item: ShopWindowWithItems) {
        // The anonymous provider captures item, so each bind makes a new provider that reads only
        // this shop window's image tables.
        val coverProvider = object : CatalogSelectionsCarouselHolder.CoverProvider {

            override fun getCoverWide(id: Int): String? {
                return item.shopwindow.selectionImagesWide[id]
            }

            override fun getCoverSquare(id: Int): String? {
                return item.shopwindow.selectionImagesSquare[id]
            }

        }
        holder.setItems(item.items, coverProvider)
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
