/*
 * Caches a color computed for a cover and, if that item is on screen, paints the holder background
 * with it.
 */
package com.garvotix.music.catalog.holder

internal class CatalogSelectionsCarouselHolderCarouselAdapterOnBindViewHolderCallbackClosure(
        private val adapter: CatalogSelectionsCarouselHolder.CarouselAdapter,
        private val cover: String?,
        private val position: Int
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        adapter.holder.averageColors[cover!!] = color
        // The repaint happens only when this position is the current real item and scrollX is 0,
        // and the `!!` above throws on a null cover.
        if (position == adapter.holder.carouselAdapter.getRealPosition(adapter.holder.carousel.currentItem)
                && adapter.holder.carousel.scrollX == 0)
            adapter.holder.itemView.setBackgroundColor(color)
    }
}
