/*
 * Runnable that advances the selections carousel by one item. It smooth-scrolls to the next
 * adapter position, or, past the end, jumps straight back to a position aligned to a full cycle of
 * real items.
 */
package com.garvotix.music.catalog.holder

internal class CatalogSelectionsCarouselHolderScrollTaskRunClosure internal constructor(
        private val task: CatalogSelectionsCarouselHolder.ScrollTask
) : Runnable {
    override fun run() {
        // With fewer than two real items there is nothing to rotate.
        if (task.holder.carouselAdapter.realItemCount < 2)
            return
        val nextPosition = task.holder.carouselAdapter.getClosestPosition(task.holder.carouselAdapter.realCurrentPosition) + 1
        // Past the last adapter position it jumps instantly to initialPosition rounded down to a
        // multiple of realItemCount, so 1000 with 3 real items gives 999.
        if (nextPosition < task.holder.carouselAdapter.itemCount)
            task.holder.carousel.smoothScrollToPosition(nextPosition)
        else
            task.holder.carousel.scrollToPosition(
                    task.holder.carouselAdapter.initialPosition / task.holder.carouselAdapter.realItemCount * task.holder.carouselAdapter.realItemCount
            )
    }
}
