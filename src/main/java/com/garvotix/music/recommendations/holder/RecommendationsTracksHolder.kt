/*
 * Shows one recommendation section as a horizontal DiscreteScrollView carousel backed by a
 * RecommendationsTracksAdapter. setShowCase sends the first call, or any page numbered zero, to
 * reinit, which rebuilds the adapter, title and more button. It sends every later page to addData,
 * which appends to the adapter. A stored hash lets reinit skip binding the same ShowCase twice,
 * and addData clears that hash.
 */
package com.garvotix.music.recommendations.holder

import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.adapter.RecommendationsTracksAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsTracksHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_tracks, parent, false)), KoinComponent {

    private val pager: DiscreteScrollView = itemView.findViewById(R.id.pager)

    private val pagerAdapter: RecommendationsTracksAdapter
    private val bm: LocalBroadcastManager by inject()
    private lateinit var showCase: ShowCase
    private val themeUtils: ThemeUtils by inject()
    /**
     * This holds the hashCode of the ShowCase last given to reinit. The value -1 marks that
     * nothing is bound yet or that pages were appended, so the next reinit normally rebuilds.
     */
    private var currentShowCaseHash = -1
    private val moreButton: View

    init {
        pagerAdapter = RecommendationsTracksAdapter()
        moreButton = itemView.findViewById(R.id.more_button)
        // The arrow is tinted with the theme's arrow_color attribute, and SRC_ATOP keeps the
        // image's own shape.
        itemView.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(
            themeUtils.getColor(parent.context, R.attr.arrow_color),
            PorterDuff.Mode.SRC_ATOP)
    }

    fun setShowCase(showCase: ShowCaseData) {
        // The first page rebuilds the carousel, later pages are appended to it
        if (!this::showCase.isInitialized || showCase.pageNumber == 0) {
            // The !! throws if this page carries no ShowCase.
            reinit(showCase.showCase!!)
        } else {
            addData(showCase)
        }
    }

    fun reinit(showCase: ShowCase) {

        val newHash = showCase.hashCode()
        // An equal hash skips the rebuild, so the adapter and its pages are not reset.
        if (currentShowCaseHash == newHash) {
            return
        }
        this.showCase = showCase
        currentShowCaseHash = newHash
        pagerAdapter.setData(showCase)
        // Reassigning the adapter and notifying it redraws every page from the new data.
        pager.adapter = pagerAdapter
        pagerAdapter.notifyDataSetChanged()
        pager.setItemTransitionTimeMillis(100)
        itemView.findViewById<TextView>(R.id.title).text = showCase.title

        // When pages is 0 the more button is hidden. Otherwise a click sends
        // SHOW_MORE_RECOMMENDATIONS with this section's slug through the local broadcast manager.
        if (showCase.pages == 0) {
            moreButton.visibility = View.GONE
        } else {
            moreButton.visibility = View.VISIBLE
            moreButton.setOnClickListener {
                val showMore = Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
                showMore.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, showCase.slug)
                bm.sendBroadcast(showMore)
            }
        }
    }

    fun addData(showCaseData: ShowCaseData) {
        pagerAdapter.addData(showCaseData)
        // Clearing the hash makes a later reinit with the previously bound ShowCase rebuild
        // instead of returning early.
        currentShowCaseHash = -1
    }
}
