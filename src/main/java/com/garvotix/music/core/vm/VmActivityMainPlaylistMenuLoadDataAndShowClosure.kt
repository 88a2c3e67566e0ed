/*
 * Loads a playlist's tracks from the local database on the background dispatcher. It packs the
 * playlist and its tracks into a bundle and broadcasts the bundle through menu.bm with the
 * ACTION_GET_PLAYLIST_INFO action.
 */
package com.garvotix.music.core.vm

import android.content.Intent
import android.os.Bundle
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmActivityMainPlaylistMenuLoadDataAndShowClosure(
    private val menu: VmActivityMainPlaylistMenu,
    private val forPlaylist: Playlist,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val tracks =
            withContext(menu.bgDispatcher) {
                // A null track list from the database becomes an empty list, so the bundle always
                // carries a list.
                DB.instance().getTracksFromPlaylist(forPlaylist.id) ?: emptyList<Track?>()
            }

        val bundle = Bundle()
        bundle.putParcelable("EXTRA_PLAYLIST", forPlaylist)
        bundle.putParcelableArrayList("EXTRA_TRACKS", ArrayList<Track?>(tracks))

        val intent = Intent("ACTION_GET_PLAYLIST_INFO")
        intent.putExtra("EXTRA_PLAYLISTINFO_BUNDLE", bundle)

        menu.bm.sendBroadcast(intent)
    }
}
