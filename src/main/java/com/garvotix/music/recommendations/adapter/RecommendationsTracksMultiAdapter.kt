/*
 * Plugs recommendation showcases into a MultiAdapter as full-width rows that ignore clicks and
 * selection mode. Binding a row records its holder under the showcase slug. Later pages arriving
 * through addData are then routed by slug to the holder that last showed that showcase.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsTracksHolder

class RecommendationsTracksMultiAdapter : MultiAdapter.Adapter<RecommendationsTracksHolder, Any> {
    // Холдеры по slug витрины
    private val holders: MutableMap<String, RecommendationsTracksHolder> = mutableMapOf()

    override fun isSelectableInSelectMode() = false

    override fun onItemClick(obj: Any) {}

    /**
     * если текущий адаптер умеет обрабатывать такой объект
     */
    override fun isAdapterForObject(obj: Any): Boolean {
        val showCase = obj as? ShowCaseData ?: return false

        return when {
            showCase.showCase == null -> false
            showCase.showCase.slug == "now-listening" -> true
            showCase.showCase.slug == "genre-new-tracks" -> true
            showCase.showCase.slug == "listen-tracks" -> true
            // Only a few slugs are accepted, and selected-genre only when it already has tracks;
            // the others are accepted even when empty.
            showCase.showCase.slug == "selected-genre" && showCase.showCase.tracks.isNotEmpty() -> true
            else -> false
        }
    }

    override fun getSpanSize(obj: Any, spanCount: Int) = spanCount

    override fun addData(obj: Any?) {
        val showCase = obj as ShowCaseData? ?: return

        // Data with a null showcase, or for a slug no holder was bound to yet, is dropped without
        // effect.
        holders[showCase.showCase?.slug ?: return]?.addData(showCase)
    }

    override fun isClickable(obj: Any) = false

    override fun createViewHolder(parent: ViewGroup) = RecommendationsTracksHolder(parent)

    override fun bindViewHolder(holder: RecommendationsTracksHolder, obj: Any) {
        val showCase = obj as ShowCaseData

        // A newer holder replaces the earlier one for the same slug; entries are overwritten but
        // never removed.
        showCase.showCase?.apply { holders[slug] = holder }

        holder.setShowCase(showCase)
    }
}
