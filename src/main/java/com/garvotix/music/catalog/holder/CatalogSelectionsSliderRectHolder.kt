/*
 * View holder for a titled catalog row that shows Selection items in an infinitely scrolling
 * DiscreteScrollView. The layout is inflated with the parent's context. setItems replaces the
 * title and the contents of one reused adapter, then wraps that adapter in a new
 * InfiniteScrollAdapter so the scroll view loops.
 */
package com.garvotix.music.catalog.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.SelectionRectListAdapter
import com.garvotix.music.core.adapter.SelectionRectListOfThreeAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter

class CatalogSelectionsSliderRectHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_rect, parent, false)) {

    private val discreteScrollView: DiscreteScrollView = itemView.findViewById(R.id.discrete_scrollview)
    private val title: TextView = itemView.findViewById(R.id.title)

    private val sliderAdapter = SelectionRectListOfThreeAdapter()

    init {
        // The decoration is added once per holder here, and setItems only invalidates it.
        discreteScrollView.addItemDecoration(SelectionRectListAdapter.itemDecoration)
    }

    fun setItems(items: List<Any>, name: String) {
        title.text = name

        discreteScrollView.invalidateItemDecorations()
        sliderAdapter.items.clear()
        // Elements that are not Selection are dropped silently, and if none remain the slider is
        // left empty.
        sliderAdapter.items.addAll(items.filterIsInstance<Selection>())

        discreteScrollView.adapter = InfiniteScrollAdapter(sliderAdapter)
    }
}
