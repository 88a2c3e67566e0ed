/*
 * Starts or removes offline downloads of tracks, albums, playlists and selections, keyed by the
 * numeric content types below. Most public methods launch on a shared IO scope and return the Job.
 * They check the DB for an existing download, then call a private downloadInternal overload. Track
 * and playlist downloads check Auth permission and the offline preference before asking the DB to
 * download. Album and selection downloads, and every removal, run as separate closure objects
 * launched on the Main dispatcher. User messages go out as local broadcasts whose text comes from
 * string resources.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Content types: 1 = track, 2 = album, 3 = playlist, 4 = selection
class Downloader(
    val prefs: Prefs,
    val context: Context,
    val bm: LocalBroadcastManager
) {

    /**
     * One scope shared by the launching methods and never cancelled here, so their work outlives
     * callers unless a caller cancels the returned Job.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    fun removeOrDownload(track: Track) = ioScope.launch {
        // A toggle: an existing type 1 download is removed, otherwise the track is downloaded.
        if (isDownloaded(1, track.id)) {
            remove(1, track.id)
        } else {
            downloadInternal(track)
        }
    }

    fun download(track: Track?) = ioScope.launch {
        // A null track ends the coroutine at once, so the returned Job just completes.
        val t = track ?: return@launch
        downloadInternal(t)
    }

    fun download(tracks: Collection<Track>) = ioScope.launch {
        // An empty collection returns before the permission check, so it never triggers a
        // permission prompt.
        if (tracks.isNotEmpty()) {
            downloadInternal(tracks)
        }
    }

    private fun downloadInternal(tracks: Collection<Track>) {
        // Permission is checked before the offline flag, so a user without download rights is
        // prompted even while offline.
        if (!Auth.isAllowDownload()) {
            Auth.performActionForAllowDownload()
            return
        }
        if (prefs.isOffline) return
        DB.instance().downloadTracks(tracks)
    }

    private fun downloadInternal(track: Track) {
        if (!Auth.isAllowDownload()) {
            Auth.performActionForAllowDownload()
            return
        }
        if (prefs.isOffline) return
        DB.instance().downloadTrack(track)
    }

    fun isDownloaded(
        contentType: Int,
        id: Int,
    ): Boolean {
        return DB.instance().hasDownload(contentType, id)
    }

    fun removeOrDownload(album: Album?) = ioScope.launch {
        if (album == null) return@launch
        if (isDownloaded(2, album.id)) {
            remove(2, album.id)
        } else {
            downloadInternal(album)
        }
    }

    fun download(album: Album?) = ioScope.launch {
        album ?: return@launch
        downloadInternal(album)
    }

    /**
     * Launches a new Main coroutine and returns its Job; the IO coroutine that calls this does not
     * wait for it.
     */
    private fun downloadInternal(album: Album): Job =
        CoroutineScope(Dispatchers.Main).launch(block = DownloaderDownloadInternalClosure(this, album))

    fun removeOrDownload(selection: Selection?) = ioScope.launch {
        if (selection == null) return@launch
        if (isDownloaded(4, selection.id)) {
            remove(4, selection.id)
        } else {
            downloadInternal(selection)
        }
    }

    fun download(selection: Selection?) = ioScope.launch {
        selection ?: return@launch
        downloadInternal(selection)
    }

    private fun downloadInternal(selection: Selection): Job =
        CoroutineScope(Dispatchers.Main).launch(block = DownloaderDownloadInternalClosure2(this, selection))

    fun removeOrDownload(playlist: Playlist?) = ioScope.launch {
        if (playlist == null) return@launch
        if (isDownloaded(3, playlist.id)) {
            remove(3, playlist.id)
        } else {
            downloadInternal(playlist)
        }
    }

    fun download(playlist: Playlist?) = ioScope.launch {
        playlist ?: return@launch
        downloadInternal(playlist)
    }

    private fun downloadInternal(playlist: Playlist) {
        if (!Auth.isAllowDownload()) {
            Auth.performActionForAllowDownload()
            return
        }
        if (prefs.isOffline) return
        // The notification is sent before the DB call, so it shows whether or not the download
        // later succeeds.
        showDownloadNotification(playlist.title)
        DB.instance().downloadPlaylist(playlist)
    }

    fun remove(
        contentType: Int,
        id: Int,
    ) {
        // Returns nothing, so callers cannot await the removal; the work runs later on Main.
        CoroutineScope(Dispatchers.Main).launch(block = DownloaderRemoveClosure(this, contentType, id))
    }

    internal fun showDownloadNotification(title: String?) {
        // A null title sends no broadcast.
        title ?: return
        val intent = Intent(EVENT_SHOW_DOWNLOADER_NOTIFICATION)
        intent.putExtra(
            KEY_EXTRA_MESSAGE,
            context.getString(R.string.content_will_be_downloaded, title)
        )
        bm.sendBroadcast(intent)
    }

    internal fun showRemoveNotification(
        contentType: Int,
        id: Int,
    ) {
        val title = when (contentType) {
            // Tracks never get a removal message; unknown types and records missing from the DB
            // also return before any broadcast.
            1 -> null
            2 -> DB.instance().getAlbum(id)?.name
            3 -> DB.instance().getPlaylistsById(id)?.title
            4 -> DB.instance().getSelectionById(id)?.title
            else -> null
        } ?: return
        val intent = Intent(EVENT_SHOW_DOWNLOADER_NOTIFICATION)
        intent.putExtra(
            KEY_EXTRA_MESSAGE,
            context.getString(R.string.content_will_be_deleted, title)
        )
        bm.sendBroadcast(intent)
    }

    /**
     * Unlike the other entry points, this runs on the caller's thread, so the DB work blocks that
     * thread.
     */
    fun downloadIfNotDownloaded(track: Track) {
        if (isDownloaded(1, track.id)) return
        if (!Auth.isAllowDownload()) {
            Auth.performActionForAllowDownload()
            return
        }
        if (prefs.isOffline) return
        DB.instance().downloadTrack(track)
    }

    companion object {
        /**
         * Receivers on the same LocalBroadcastManager filter on this action and read the message
         * from KEY_EXTRA_MESSAGE.
         */
        const val EVENT_SHOW_DOWNLOADER_NOTIFICATION = "EVENT_SHOW_DOWNLOADER_NOTIFICATION"
        const val KEY_EXTRA_MESSAGE = "KEY_EXTRA_MESSAGE"
    }
}
