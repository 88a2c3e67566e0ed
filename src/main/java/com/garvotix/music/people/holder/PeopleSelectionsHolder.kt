/*
 * Turns the inflated RecyclerView into a vertical list of selections drawn by
 * SelectionRectListAdapter, whose shared decoration is added once at construction. Each setItems
 * replaces that adapter's contents, installs a fresh layout manager, reattaches the adapter and
 * scrolls to the top.
 */
package com.garvotix.music.people.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.SelectionRectListAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PeopleSelectionsHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(
    R.layout.item_people_selections, parent, false
  )
), KoinComponent {
  private val context by inject<Context>()
  private val navigation by inject<Navigation>()
  /**
   * Casting fails unless the inflated layout's root is a RecyclerView.
   */
  private val recycler = itemView as RecyclerView

  private val sliderAdapter = SelectionRectListAdapter()
  private val dp10 = Dimens.dpToPx(context, 10)

  init {
    recycler.addItemDecoration(SelectionRectListAdapter.itemDecoration)
  }

  fun setItems(items: List<Selection>) {
    recycler.invalidateItemDecorations()
    sliderAdapter.items.clear()
    sliderAdapter.items += items
    // A new vertical manager is made on every bind, built from the injected context rather than
    // the parent's.
    recycler.layoutManager = LinearLayoutManager(context)
    recycler.adapter = sliderAdapter
    recycler.scrollToPosition(0)
  }
}
