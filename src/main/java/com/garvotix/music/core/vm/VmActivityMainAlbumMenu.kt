/*
 * Drives the album context menu: local broadcasts either open the menu for a given album or toggle
 * that album's like, and click handlers act on the album stored in `album`. Both receivers are
 * registered in init and unregistered in onCleared, so they live exactly as long as the view
 * model. Every handler except showMenuClick hides the menu by setting showAlbumMenu to false.
 * Liking runs on the main scope and switches to the IO dispatcher for the database work, and
 * unliking also removes the album's downloads.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainAlbumMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    private val downloader: Downloader,
) : AndroidViewModel(app) {

    companion object {
        const val ACTION_ALBUM_LIKE_CLICKED = "ACTION_ALBUM_LIKE_CLICKED"
    }

    val showAlbumMenu = SingleLiveEvent<Boolean>()
    val album = MutableLiveData<Album?>()
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * A missing bundle or EXTRA_ALBUM key yields null, which is still stored in `album` before the
     * menu is shown.
     */
    private var showAlbumMenuReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_ALBUM_MENU" -> {
                    album.value = intent.getBundleExtra("EXTRA_ALBUM_BUNDLE")?.get("EXTRA_ALBUM") as Album?
                    showAlbumMenu.value = true
                }
            }
        }
    }

    private var likeClickedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_ALBUM_LIKE_CLICKED -> {
                    // A null album here makes likeClick fall back to the album currently held in
                    // the menu.
                    likeClick(intent.getBundleExtra("EXTRA_ALBUM_BUNDLE")?.get("EXTRA_ALBUM") as Album?)
                }
            }
        }
    }

    init {
        bm.registerReceiver(
            showAlbumMenuReceiver,
            IntentFilter().apply {
                addAction("ACTION_SHOW_ALBUM_MENU")
            }
        )
        bm.registerReceiver(
            likeClickedReceiver,
            IntentFilter().apply {
                addAction(ACTION_ALBUM_LIKE_CLICKED)
            }
        )
    }

    /**
     * Unregistering here pairs with the registration in init, so the broadcast manager stops
     * holding this cleared view model.
     */
    override fun onCleared() {
        bm.unregisterReceiver(showAlbumMenuReceiver)
        bm.unregisterReceiver(likeClickedReceiver)
    }

    fun showMenuClick() {
        showAlbumMenu.value = true
    }

    fun cancelMenuClick() {
        showAlbumMenu.value = false
    }

    fun isCurrentAlbumLiked(): Boolean {
        return album.value?.let {
            DB.instance().isAlbumLiked(it.id)
        } ?: false
    }

    /**
     * Returns a fresh snapshot on each call, so it does not change when the like state changes
     * later; the database query runs on the calling thread.
     */
    fun getLiked(): LiveData<Boolean> = MutableLiveData(isCurrentAlbumLiked())

    fun getLoadingTracksStatuses(): LiveData<LoadingTracksStatus> =
        MutableLiveData(LoadingTracksStatus(isCurrentAlbumLoaded()))

    fun isCurrentAlbumLoaded(): Boolean {
        return album.value?.let {
            downloader.isDownloaded(2, it.id)
        } ?: false
    }

    /**
     * If collection access is not allowed, the auth action runs and nothing is toggled. An
     * explicit album, such as one from a like broadcast, takes precedence over album.value: a
     * broadcast for album X toggles X even while the menu holds album Y. A liked album is unliked
     * and its downloads removed; otherwise it is liked.
     */
    fun likeClick(likedAlbum: Album? = null) = uiScope.launch {
        showAlbumMenu.value = false
        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return@launch
        }
        (likedAlbum ?: album.value)?.let {
            withContext(bgDispatcher) {
                DB.instance().apply {
                    if (!isAlbumLiked(it.id)) likeAlbum(it)
                    else {
                        unlikeAlbum(it.id)
                        downloader.remove(2, it.id)
                    }
                }
            }
        }
    }

    fun shareClick() {
        showAlbumMenu.value = false
        album.value?.let {
            sharer.share(it)
        }
    }

    fun shuffleClick() {
        showAlbumMenu.value = false
        // The shuffle preference is set even when no album is held, so it persists without
        // playback starting.
        prefs.isShuffle = true
        album.value?.let {
            navigation.playAlbum(it.id)
        }
    }

    fun gotoartistClick() {
        showAlbumMenu.value = false
        album.value?.let {
            // With an empty peoples list nothing navigates, but the menu has already been hidden.
            if (it.peoples.isNotEmpty()) navigation.showArtistFromPlayer(it.peoples)
        }
    }

    fun downloadMenuClick() {
        showAlbumMenu.value = false
        // album.value is passed as is, including null.
        downloader.removeOrDownload(album.value)
    }
}
