/*
 * Mirrors an observed selection list into a selection adapter by replacing all of its items on
 * each change.
 */
package com.garvotix.music.mymusic.ui

import androidx.lifecycle.Observer
import com.garvotix.music.core.adapter.SelectionRectListAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import java.util.ArrayList

internal class FragmentMyMusicMoreShowSelectionsClosure(private val adapter: SelectionRectListAdapter) : Observer<ArrayList<Selection>> {
    override fun onChanged(selections: ArrayList<Selection>?) {
        adapter.items.clear()
        adapter.items.addAll(selections ?: ArrayList())
        // The whole list is swapped without a per-item diff, so every row is redrawn.
        adapter.notifyDataSetChanged()
    }
}
