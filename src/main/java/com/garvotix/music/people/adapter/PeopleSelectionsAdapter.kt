/*
 * Shows a list of selections as one row of the shared multi-type list: a SelectionsList wrapper is
 * matched by type, only its inner list reaches PeopleSelectionsHolder, and the row takes no clicks
 * or selection.
 */
package com.garvotix.music.people.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.people.holder.PeopleSelectionsHolder

class PeopleSelectionsAdapter : MultiAdapter.Adapter<PeopleSelectionsHolder, PeopleSelectionsAdapter.SelectionsList> {

  data class SelectionsList(val items: List<Selection>)

  override fun isAdapterForObject(obj: Any) = obj is SelectionsList

  override fun createViewHolder(parent: ViewGroup) = PeopleSelectionsHolder(parent)

  override fun bindViewHolder(holder: PeopleSelectionsHolder, item: SelectionsList) = holder.setItems(item.items)

  override fun addData(obj: SelectionsList) {
    TODO("not implemented")
  }

  override fun isClickable(obj: SelectionsList) = false

  override fun isSelectableInSelectMode() = false

  override fun onItemClick(obj: SelectionsList) {}

  /**
   * Using the whole spanCount keeps the row full width.
   */
  override fun getSpanSize(obj: SelectionsList, spanCount: Int) = spanCount
}
