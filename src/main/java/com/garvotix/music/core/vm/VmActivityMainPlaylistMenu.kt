/*
 * Backs the playlist context menu through two local broadcasts. ACTION_SHOW_PLAYLIST_MENU starts
 * loadDataAndShow. ACTION_GET_PLAYLIST_INFO delivers the playlist with its tracks, which the
 * receiver stores in playlistInfo before publishing the public flag, the download status and
 * showPlaylistMenu = true. The click handlers then work from playlistInfo, so a handler run before
 * that broadcast skips its playlist step or passes null on. Public/private changes run on
 * bgDispatcher inside coroutines launched on the main thread and report back through LiveData.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.R
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Locale
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainPlaylistMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    private val downloader: Downloader,
) : AndroidViewModel(app) {

    /**
     * true asks the view to open the menu and false to close it; every click handler below sends
     * false before it acts.
     */
    val showPlaylistMenu = SingleLiveEvent<Boolean>()
    val renamePlaylistResult = SingleLiveEvent<ApiResultCode>()
    var renamePlaylistMessage: String = ""
    val deletePlaylistResult = SingleLiveEvent<ApiResultCode>()

    /**
     * In this class it is written only by the receiver's ACTION_GET_PLAYLIST_INFO branch, and it
     * stays null until that broadcast arrives.
     */
    internal var playlistInfo: PlaylistInfo? = null

    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val isPublic = MutableLiveData<Boolean>()
    private val loadingTracksStatuses = MutableLiveData<LoadingTracksStatus>()

    private val playlistMenuReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_PLAYLIST_MENU" -> {
                    intent.getParcelableExtra<Playlist>("EXTRA_PLAYLIST")?.let { loadDataAndShow(it) }
                }
                "ACTION_GET_PLAYLIST_INFO" -> {
                    // A missing bundle or playlist drops the broadcast without touching
                    // playlistInfo or the menu.
                    val bundle = intent.getBundleExtra("EXTRA_PLAYLISTINFO_BUNDLE") ?: return
                    // The class loader has to be set before custom Parcelables are read from the
                    // bundle, otherwise unmarshalling Playlist and Track can fail with a
                    // class-not-found error.
                    bundle.classLoader = Playlist::class.java.classLoader
                    val playlist = bundle.getParcelable<Playlist>("EXTRA_PLAYLIST") ?: return
                    val tracks = bundle.getParcelableArrayList<Track>("EXTRA_TRACKS") ?: arrayListOf()
                    // playlistInfo is replaced before showPlaylistMenu fires, so the menu's
                    // observers already see the new playlist when they open it.
                    playlistInfo = PlaylistInfo(playlist, tracks)
                    isPublic.value = playlist.isPublic
                    loadingTracksStatuses.value = LoadingTracksStatus(downloader.isDownloaded(3, playlist.id))
                    showPlaylistMenu.value = true
                }
            }
        }
    }

    init {
        // The receiver stays registered for the ViewModel's lifetime and is removed in onCleared.
        // LocalBroadcastManager delivers on the main thread, so the receiver may set LiveData
        // values directly.
        bm.registerReceiver(
            playlistMenuReceiver,
            IntentFilter().apply {
                addAction("ACTION_SHOW_PLAYLIST_MENU")
                addAction("ACTION_GET_PLAYLIST_INFO")
            }
        )
    }

    override fun onCleared() {
        bm.unregisterReceiver(playlistMenuReceiver)
    }

    /** Reads the playlist's tracks from the DB and sends ACTION_GET_PLAYLIST_INFO with both. */
    fun loadDataAndShow(playlist: Playlist): Job =
        uiScope.launch(block = VmActivityMainPlaylistMenuLoadDataAndShowClosure(this, playlist))

    fun getPlaylistInfo(): PlaylistInfo? = playlistInfo

    fun getPlaylistTitle(): String? = playlistInfo?.playlist?.title

    fun getIsPublic(): LiveData<Boolean> = isPublic

    fun getLoadingTracksStatuses(): LiveData<LoadingTracksStatus> = loadingTracksStatuses

    fun getDurationAndCount(context: Context?): String {
        val info = playlistInfo ?: return ""
        if (context == null) return ""
        val count = info.tracks.size
        val countText = Utils.skl(
            count, Locale.getCurrentCode(),
            context.getString(R.string.tracks_1), context.getString(R.string.tracks_2),
            context.getString(R.string.tracks_0), true
        )
        if (count == 0) return countText
        // Total seconds are split into minutes and seconds: three tracks of 100, 200 and 95 s sum
        // to 395, which is passed to playlist_duration as 6 and 35.
        val seconds = info.tracks.sumOf { it.duration }
        return countText + ", " + String.format(context.getString(R.string.playlist_duration), seconds / 60, seconds % 60)
    }

    /** Only the owner edits a playlist. */
    fun canEditPlaylist(): Boolean {
        val playlist = playlistInfo?.playlist ?: return false
        val user = Auth.getUser() ?: return false
        return user.id == playlist.userId
    }

    /** The menu's data (the playlist and its tracks) has been loaded. */
    fun isDownloaded(): Boolean = playlistInfo != null

    fun cancelMenuClick() {
        showPlaylistMenu.value = false
    }

    fun shareClick() {
        showPlaylistMenu.value = false
        playlistInfo?.playlist?.let { sharer.share(it) }
    }

    fun shuffleClick() {
        showPlaylistMenu.value = false
        // The shuffle flag is stored before playPlaylist, so it is already on when playback
        // starts.
        prefs.isShuffle = true
        playlistInfo?.playlist?.let { navigation.playPlaylist(it.id) }
    }

    fun downloadMenuClick() {
        showPlaylistMenu.value = false
        // playlistInfo's playlist is passed as it is, so a menu used without loaded data hands
        // null to removeOrDownload.
        downloader.removeOrDownload(playlistInfo?.playlist)
    }

    fun renamePlaylist(newName: String): Job =
        uiScope.launch(block = VmActivityMainPlaylistMenuRenamePlaylistClosure(this, newName))

    fun deletePlaylist(): Job {
        showPlaylistMenu.value = false
        // The id is read at click time into an AtomicReference, with the result starting as
        // UNDEFINED. The delete work reads these references, not playlistInfo, so a menu opened
        // later for another playlist keeps this target.
        return uiScope.launch(
            block = VmActivityMainPlaylistMenuDeletePlaylistClosure(
                this, AtomicReference(playlistInfo?.playlist?.id), AtomicReference(ApiResultCode.UNDEFINED)
            )
        )
    }

    fun setPlaylistPublic(): Job = setPublic(true)

    fun setPlaylistPrivate(): Job = setPublic(false)

    /**
     * The playlist is captured before switching to bgDispatcher. On success the entity, isPublic
     * and a likes/playlists sync are updated, in that order; on failure nothing changes.
     */
    private fun setPublic(public: Boolean): Job = uiScope.launch {
        val playlist = playlistInfo?.playlist ?: return@launch
        val success = withContext(
            bgDispatcher,
            if (public) VmActivityMainPlaylistMenuSetPlaylistPublicSuccessClosure1x1x1(playlist)
            else VmActivityMainPlaylistMenuSetPlaylistPrivateSuccessClosure1x1x1(playlist)
        )
        if (success) {
            playlist.isPublic = public
            isPublic.value = public
            LikesAndPlaylistsSyncService.startSync(app)
        }
    }

    fun copyPlaylistLinkToClipboard(context: Context) {
        val playlist = playlistInfo?.playlist ?: return
        // The clip's label is the playlist title and its text the share link; nothing is copied
        // when no playlist is loaded.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(playlist.title, playlist.shareLink))
    }
}
