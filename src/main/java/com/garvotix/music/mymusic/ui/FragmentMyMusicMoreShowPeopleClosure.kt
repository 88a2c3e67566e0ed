/*
 * Refreshes a people adapter on each observed list change by clearing its items and copying the
 * new list in.
 */
package com.garvotix.music.mymusic.ui

import androidx.lifecycle.Observer
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.data.legacy.entity.People
import java.util.ArrayList

internal class FragmentMyMusicMoreShowPeopleClosure(private val adapter: PeopleLargeAdapter) : Observer<ArrayList<People>> {
    override fun onChanged(list: ArrayList<People>?) {
        adapter.items.clear()
        // A null list leaves the adapter empty.
        adapter.items.addAll(list ?: listOf())
        adapter.notifyDataSetChanged()
    }
}
