/*
 * Renders the "selected-genre" show case when it has albums, and remembers the last holder bound
 * for each slug. Later addData calls append to that holder, so bindViewHolder must run for a slug
 * before addData, otherwise the data is dropped.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsAlbumsSmallHolder

class RecommendationsAlbumsSmallMultiAdapter :
    MultiAdapter.Adapter<RecommendationsAlbumsSmallHolder, ShowCaseData> {

    /**
     * Maps each slug to the most recently bound holder; binding any holder for a slug overwrites
     * the earlier entry.
     */
    private val holders = mutableMapOf<String, RecommendationsAlbumsSmallHolder>()

    override fun isAdapterForObject(obj: Any): Boolean =
        obj is ShowCaseData &&
                obj.showCase != null &&
                "selected-genre" == obj.showCase?.slug &&
                obj.showCase.albums.isNotEmpty()

    override fun createViewHolder(parent: ViewGroup): RecommendationsAlbumsSmallHolder =
        RecommendationsAlbumsSmallHolder(parent)

    override fun onItemClick(obj: ShowCaseData) {
    }

    override fun addData(obj: ShowCaseData?) {
        // Does nothing when obj, its showCase, or a holder registered for its slug is missing.
        obj?.showCase?.apply { holders[this.slug]?.addData(obj) }
    }

    override fun bindViewHolder(holder: RecommendationsAlbumsSmallHolder, showCaseData: ShowCaseData) {
        // Registers the holder before setItems, so addData for this slug can reach it.
        showCaseData.showCase?.apply { holders[slug] = holder }
        holder.setItems(showCaseData)
    }

    override fun getSpanSize(obj: ShowCaseData, spanCount: Int): Int = spanCount

    override fun isClickable(obj: ShowCaseData): Boolean = false

    override fun isSelectableInSelectMode(): Boolean = false

}
