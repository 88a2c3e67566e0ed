/*
 * Passes each observed playlist list, null included, straight to the adapter's setItems, which
 * handles storing the list and redrawing.
 */
package com.garvotix.music.mymusic.ui

import androidx.lifecycle.Observer
import com.garvotix.music.core.adapter.PlaylistLargeAdapter
import com.garvotix.music.core.data.PlaylistInfo
import java.util.ArrayList

internal class FragmentMyMusicMoreShowPlaylistsClosure(private val adapter: PlaylistLargeAdapter) : Observer<ArrayList<PlaylistInfo>> {
    override fun onChanged(list: ArrayList<PlaylistInfo>?) {
        adapter.setItems(list)
    }
}
