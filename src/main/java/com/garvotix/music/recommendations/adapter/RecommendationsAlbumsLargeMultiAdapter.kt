/*
 * Renders the show case whose slug is "popular-albums" as one full-width, non-clickable row. It
 * hands the whole ShowCaseData to a RecommendationsAlbumsLargeHolder, and clicks and addData are
 * ignored.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsAlbumsLargeHolder

class RecommendationsAlbumsLargeMultiAdapter :
    MultiAdapter.Adapter<RecommendationsAlbumsLargeHolder, Any> {

    override fun isAdapterForObject(obj: Any): Boolean =
        obj is ShowCaseData && "popular-albums" == obj.showCase?.slug

    override fun createViewHolder(parent: ViewGroup): RecommendationsAlbumsLargeHolder =
        RecommendationsAlbumsLargeHolder(parent)

    override fun onItemClick(obj: Any) {
    }

    override fun addData(obj: Any) {
    }

    override fun bindViewHolder(holder: RecommendationsAlbumsLargeHolder, obj: Any) {
        // Throws ClassCastException if obj is not a ShowCaseData.
        holder.setShowCase(obj as ShowCaseData)
    }

    /**
     * Returning the whole spanCount makes the row fill one grid line.
     */
    override fun getSpanSize(obj: Any, spanCount: Int): Int = spanCount

    override fun isClickable(obj: Any): Boolean = false

    override fun isSelectableInSelectMode(): Boolean = false

}
