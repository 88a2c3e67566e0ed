/*
 * Completion callback for a carousel banner image load. On failure it puts a stub cover drawable
 * in place, and in every case it stops the item's shimmer placeholder.
 */
package com.garvotix.music.catalog.holder

import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.util.ImageManager
import com.facebook.shimmer.ShimmerFrameLayout

internal class CatalogSelectionsCarouselHolderCarouselAdapterOnBindViewHolderInlinedLetLambda1(
        private val holder: RecyclerView.ViewHolder
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success)
            // On failure the holder must be a CarouselBannerHolder, since the cast throws
            // ClassCastException for any other type.
            ImageManager.setImage(R.drawable.stub_selection_cover, (holder as CatalogSelectionsCarouselHolder.CarouselBannerHolder).cover, 0, true)
        val shimmerFrameLayout: ShimmerFrameLayout? = holder.itemView.findViewById(R.id.shimmer_layout)
        shimmerFrameLayout?.stopShimmerAnimation()
    }
}
