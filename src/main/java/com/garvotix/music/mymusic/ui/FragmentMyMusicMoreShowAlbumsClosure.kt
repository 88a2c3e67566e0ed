/*
 * Keeps an album adapter in step with an observed album list by swapping out all its items on each
 * change.
 */
package com.garvotix.music.mymusic.ui

import androidx.lifecycle.Observer
import com.garvotix.music.core.adapter.AlbumAdapter
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import java.util.ArrayList

internal class FragmentMyMusicMoreShowAlbumsClosure(private val adapter: AlbumAdapter) : Observer<ArrayList<AlbumFull>> {
    override fun onChanged(albumFulls: ArrayList<AlbumFull>?) {
        adapter.items.clear()
        // A null emission leaves the adapter empty instead of failing.
        adapter.items.addAll(albumFulls ?: ArrayList())
        adapter.notifyDataSetChanged()
    }
}
