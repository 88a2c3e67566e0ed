/*
 * Hands each observed track list to a track adapter. The adapter is read from the shared reference
 * at every callback, not at construction.
 */
package com.garvotix.music.mymusic.ui

import androidx.lifecycle.Observer
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.legacy.entity.Track
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference

internal class FragmentMyMusicMoreShowLoadedTracksClosure(private val adapter: AtomicReference<TrackLargeAdapter?>) : Observer<  ArrayList<Track>> {
    override fun onChanged(list: ArrayList<Track>?) {
        // The reference must hold an adapter by the first emission, or this call throws a
        // NullPointerException.
        adapter.get()!!.setItems(list)
    }
}
