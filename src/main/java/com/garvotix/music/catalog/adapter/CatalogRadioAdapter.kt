/*
 * Turns one RadioList, a wrapper around Station entities, into a single full-width
 * CatalogRadioHolder row. Unlike the news row, binding passes the unwrapped station list to the
 * holder, and the row is neither clickable nor selectable.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogRadioHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Station

/**
 * Адаптер для списка радиостанций
 */
class CatalogRadioAdapter :
    MultiAdapter.Adapter<CatalogRadioHolder, CatalogRadioAdapter.RadioList> {

    /**
     * A bare List<Station> could not be recognized here, because generic type arguments are erased
     * at runtime, so the stations are wrapped in RadioList.
     */
    override fun isAdapterForObject(obj: Any) = obj is RadioList

    override fun createViewHolder(parent: ViewGroup) = CatalogRadioHolder(parent)

    override fun getSpanSize(obj: RadioList, spanCount: Int): Int {
        return spanCount
    }

    override fun bindViewHolder(holder: CatalogRadioHolder, item: RadioList) {
        holder.setItems(item.items)
    }

    override fun addData(obj: RadioList?) {
        TODO("not implemented")
    }

    override fun isClickable(obj: RadioList): Boolean {
        return false
    }

    override fun isSelectableInSelectMode(): Boolean {
        return false
    }

    override fun onItemClick(obj: RadioList) {

    }

    data class RadioList(val items: List<Station>)

}
