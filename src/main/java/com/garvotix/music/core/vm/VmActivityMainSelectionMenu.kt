/*
 * Drives the selection action menu in the main activity. It listens on the local broadcast manager
 * for requests to open the menu and for like clicks, keeps the chosen Selection in a LiveData, and
 * turns menu clicks into shuffle-play, download, like and share actions. Broadcasts carry the
 * Selection inside a bundle extra, and the show-menu receiver stores it before opening the menu,
 * so the click handlers can read it from selection.value. Every click handler except showMenuClick
 * closes the menu first. Receivers are registered in init and unregistered in onCleared.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainSelectionMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    private val downloader: Downloader
) : AndroidViewModel(app) {

    companion object {
        const val ACTION_SELECTION_LIKE_CLICKED = "ACTION_SELECTION_LIKE_CLICKED"
    }

    /**
     * One-shot event: true opens the menu and false closes it.
     */
    val showSelectionMenu = SingleLiveEvent<Boolean>()
    val selection = MutableLiveData<Selection?>()

    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Selection is set before the event fires, so observers of showSelectionMenu already see the
     * new Selection. A missing bundle or extra stores null but still opens the menu.
     */
    private var showSelectionMenuReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_SELECTION_MENU" -> {
                    val bundle: Bundle? = intent.getBundleExtra("EXTRA_SELECTION_BUNDLE")
                    this@VmActivityMainSelectionMenu.selection.value = bundle?.get("EXTRA_SELECTION") as Selection?
                    showSelectionMenu.value = true
                }
            }
        }
    }

    /**
     * Unlike the show-menu receiver, a missing bundle skips the like entirely. A bundle without
     * the Selection extra passes null, so likeClick falls back to selection.value.
     */
    private var likeClickedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_SELECTION_LIKE_CLICKED -> {
                    val bundle: Bundle? = intent.getBundleExtra("EXTRA_SELECTION_BUNDLE")
                    bundle?.let {
                        likeClick(bundle.get("EXTRA_SELECTION") as Selection?)
                    }
                }
            }
        }
    }

    init {
        bm.registerReceiver(
            showSelectionMenuReceiver,
            IntentFilter().apply {
                addAction("ACTION_SHOW_SELECTION_MENU")
            }
        )

        bm.registerReceiver(
            likeClickedReceiver,
            IntentFilter().apply {
                addAction(ACTION_SELECTION_LIKE_CLICKED)
            }
        )
    }

    override fun onCleared() {
        bm.unregisterReceiver(showSelectionMenuReceiver)
        bm.unregisterReceiver(likeClickedReceiver)
    }

    /**
     * Shuffle is saved to prefs before playback starts, so playSelection already sees the flag.
     * With no selection, only the flag changes.
     */
    fun shuffleClick() {
        showSelectionMenu.value = false
        prefs.isShuffle = true
        selection.value?.let { navigation.playSelection(it) }
    }

    fun showMenuClick() {
        showSelectionMenu.value = true
    }

    /**
     * The current selection, possibly null, is handed to the downloader, which decides whether to
     * remove or download it.
     */
    fun downloadClick() {
        showSelectionMenu.value = false

        downloader.removeOrDownload(selection.value)
    }

    /**
     * Both LiveData getters wrap a value read once at call time.
     */
    fun getLiked(): LiveData<Boolean> = MutableLiveData(isCurrentSelectionLiked())

    fun getLoadingTracksStatuses(): LiveData<LoadingTracksStatus> =
        MutableLiveData(LoadingTracksStatus(isCurrentSelectionLoaded()))

    fun isCurrentSelectionLiked(): Boolean = selection.value?.let { DB.instance().isSelectionLiked(it.id) } ?: false

    fun isCurrentSelectionLoaded(): Boolean = selection.value?.let {
        downloader.isDownloaded(4, it.id)
    } ?: false

    /**
     * Runs on the main scope so LiveData can be set directly, while the database toggle runs on
     * the IO dispatcher. Without collection permission it only triggers the Auth action and stops.
     * An explicit argument takes priority over the current selection. Liking only adds the like,
     * while unliking also removes the stored download for that id.
     */
    fun likeClick(likedSelection: Selection? = null): Job = uiScope.launch {
        showSelectionMenu.value = false

        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return@launch
        }

        (likedSelection ?: selection.value)?.let {
            withContext(bgDispatcher) {
                DB.instance().run {
                    if (!isSelectionLiked(it.id)) {
                        likeSelection(it)
                    } else {
                        unlikeSelection(it.id)
                        downloader.remove(4, it.id)
                    }
                }
            }
        }
    }

    fun shareClick() {
        showSelectionMenu.value = false

        selection.value?.run {
            sharer.share(this)
        }
    }
}
