/*
 * Plugs divider rows into `MultiAdapter`. It claims only `Divider` values, spans the whole grid
 * row, cannot be clicked or selected, and its binding just hands the enum value to the holder.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import com.garvotix.music.core.holder.FatDividerHolder

/**
 * Адаптер разделителей между секциями списка
 */
class FatDividerMultiAdapter : MultiAdapter.Adapter<FatDividerHolder, FatDividerMultiAdapter.Divider> {

    override fun isAdapterForObject(obj: Any) = obj is Divider

    override fun createViewHolder(parent: ViewGroup) = FatDividerHolder(parent)

    /**
     * Returning the whole `spanCount` makes the divider fill a full row of the grid whatever the
     * column count.
     */
    override fun getSpanSize(obj: Divider, spanCount: Int) = spanCount

    override fun bindViewHolder(holder: FatDividerHolder, obj: Divider) {
        holder.setType(obj)
    }

    /**
     * There are no further pages of divider data, so this does nothing.
     */
    override fun addData(obj: Divider?) {
    }

    override fun isClickable(obj: Divider) = false

    override fun isSelectableInSelectMode() = false

    override fun onItemClick(obj: Divider) {
    }

    enum class Divider {
        // Толстый разделитель между секциями
        FAT,
        // Отступ под мини-плеером
        PLAYER
    }

}
