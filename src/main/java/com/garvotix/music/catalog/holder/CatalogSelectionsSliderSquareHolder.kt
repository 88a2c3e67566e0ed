/*
 * View holder for a titled catalog row that lists items in a horizontal RecyclerView through a
 * reused SelectionCarouselSmallAdapter. setItems fills the adapter, attaches it, adds a scroll
 * listener and scrolls to the adapter's initialPosition. When the adapter reports
 * Integer.MAX_VALUE items, the listener jumps back to initialPosition once the first item becomes
 * visible, so the list scrolls as if endless.
 */
package com.garvotix.music.catalog.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.SelectionCarouselSmallAdapter

class CatalogSelectionsSliderSquareHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_square, parent, false)) {

    private val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
    private val title: TextView = itemView.findViewById(R.id.title)

    private val sliderAdapter = SelectionCarouselSmallAdapter(true)
    private val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)

    init {
        recycler.layoutManager = layoutManager
        recycler.addItemDecoration(sliderAdapter.itemDecoration)
    }

    fun setItems(items: List<Any>, name: String) {
        title.text = name

        recycler.invalidateItemDecorations()
        // Размер кэша представлений ограничен 30 элементами
        recycler.setItemViewCacheSize(Math.min(items.size, 30))
        sliderAdapter.items.clear()
        // Items are passed unfiltered, so the adapter receives every element type in the list.
        sliderAdapter.items.addAll(items)
        recycler.adapter = sliderAdapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val lastComplitelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                // The reset applies only when the adapter count is Integer.MAX_VALUE, and
                // otherwise scrolling stops normally at either edge.
                if ((firstVisibleItemPosition == 0
                                || lastComplitelyVisibleItemPosition == Integer.MAX_VALUE)
                        && sliderAdapter.itemCount == Integer.MAX_VALUE)
                    recycler.scrollToPosition(sliderAdapter.initialPosition)
            }

        })

        // Each bind starts from initialPosition, the same position the listener returns to.
        recycler.scrollToPosition(sliderAdapter.initialPosition)
    }
}
