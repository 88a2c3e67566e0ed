/*
 * Produces a full-width banner row for the marker string ITEM. The holder takes no data, so
 * binding and clicks do nothing.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.holder.RecommendationsSelectGenresHolder

class RecommendationsSelectGenresMultiAdapter :
    MultiAdapter.Adapter<RecommendationsSelectGenresHolder, Any> {

    /**
     * Matches by equals against ITEM, so any list entry equal to that string selects this adapter.
     */
    override fun isAdapterForObject(obj: Any): Boolean = ITEM == obj

    override fun createViewHolder(parent: ViewGroup): RecommendationsSelectGenresHolder =
        RecommendationsSelectGenresHolder(parent)

    override fun onItemClick(obj: Any) {
    }

    override fun addData(obj: Any) {
        TODO("not implemented")
    }

    override fun bindViewHolder(holder: RecommendationsSelectGenresHolder, obj: Any) {
    }

    override fun getSpanSize(obj: Any, spanCount: Int): Int = spanCount

    override fun isClickable(obj: Any): Boolean = false

    override fun isSelectableInSelectMode(): Boolean = false

    companion object {

        /**
         * Marker value placed in the item list to request the banner row. It is compared by value
         * only and never displayed by this adapter.
         */
        const val ITEM = ":__PreferencesBannerMultiAdapter__:"

    }

}
