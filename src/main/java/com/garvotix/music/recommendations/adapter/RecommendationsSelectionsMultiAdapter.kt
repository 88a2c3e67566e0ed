/*
 * Renders the "selections" show case as a full-width slider through
 * CatalogSelectionsSliderRectHolder, passing it the show case's selections and title.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsSliderRectHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData

class RecommendationsSelectionsMultiAdapter :
    MultiAdapter.Adapter<CatalogSelectionsSliderRectHolder, Any> {

    override fun isAdapterForObject(obj: Any): Boolean =
        obj is ShowCaseData && "selections" == obj.showCase?.slug

    override fun createViewHolder(parent: ViewGroup): CatalogSelectionsSliderRectHolder =
        CatalogSelectionsSliderRectHolder(parent)

    override fun onItemClick(obj: Any) {
    }

    override fun addData(obj: Any) {
    }

    override fun bindViewHolder(holder: CatalogSelectionsSliderRectHolder, obj: Any) {
        // After the cast, obj is smart-cast to ShowCaseData for the title argument. A null
        // showCase yields an empty list and an empty title rather than an error.
        holder.setItems((obj as ShowCaseData).showCase?.selections ?: emptyList(), obj.showCase?.title ?: "")
    }

    override fun getSpanSize(obj: Any, spanCount: Int): Int = spanCount

    override fun isClickable(obj: Any): Boolean = false

    override fun isSelectableInSelectMode(): Boolean = false

}
