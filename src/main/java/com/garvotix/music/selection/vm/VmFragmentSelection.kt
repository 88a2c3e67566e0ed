/*
 * ViewModel for a selection screen: it loads a selection and its tracks from the local database,
 * falling back to the API, and publishes them through LiveData along with a loading, error or
 * ready state. Like and download broadcasts are received through the local broadcast manager; the
 * receivers are registered in init and unregistered in onCleared. The download flag is re-read
 * from the database after each load and whenever the download helper reports a state change.
 * Playback is handed to the player helper with the index of the chosen track.
 */
package com.garvotix.music.selection.vm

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
import com.garvotix.music.core.data.DownloadState
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.DownloadIntentReceiveHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentSelection(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerHelper: PlayerHelper,
    val playerController: PlayerController
) : AndroidViewModel(app) {

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Coroutines here run on the main thread, so LiveData can be set through value; database and
     * network work is moved to bgDispatcher.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    enum class State {
        LOADING,
        ERROR,
        READY,
    }

    val selection = MutableLiveData<Selection>()
    val tracks= MutableLiveData<List<Track>>()
    /**
     * Holds the last track id requested from a notification, so a repeated request with the same
     * id is ignored.
     */
    private var trackToPlayFromNotification: Int = 0
    val state = MutableLiveData<State>()
    val updateLike = MutableLiveData<Boolean>()
    private val _isDownloaded = MutableLiveData<Boolean>()
    val isDownloaded: LiveData<Boolean> get() = _isDownloaded

    /**
     * Any like or unlike broadcast only sets updateLike to true; no data is read from the intent.
     */
    private val likeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateLike.value = true
        }
    }

    // 4 is the selection content type for downloads
    private val downloadReceiver = object : DownloadIntentReceiveHelper(4) {
        override val contentId: Int get() {
            // Falls back to 0 until a selection is loaded.
            return selection.value?.id ?: 0
        }

        // The reported state and progress are ignored; completion is re-read from the database
        // instead.
        override fun updateState(state: DownloadState, progress: Int) {
            updateDownloadStatus()
        }
    }

    init {
        // These defaults give observers defined values before loadData runs.
        state.value = State.LOADING
        tracks.value = listOf()

        val filter = IntentFilter()
        filter.addAction("ACTION_LIKE_SELECTION")
        filter.addAction("ACTION_UNLIKE_SELECTION")
        bm.registerReceiver(likeReceiver, filter)
        downloadReceiver.subscribe(bm)
    }

    override fun onCleared() {
        super.onCleared()
        bm.unregisterReceiver(likeReceiver)
        downloadReceiver.unsubscribe(bm)
    }

    fun loadData(selectionId: Int): Job = uiScope.launch {
        state.value = State.LOADING
        val dbSelection = withContext(bgDispatcher) {
            DB.instance().getSelectionById(selectionId)
        }

        // A database row with a null or empty track list is not used; for example, a cached
        // selection with zero tracks still goes to the API.
        if (dbSelection != null && dbSelection.tracks?.isNotEmpty() == true) {
            selection.value = dbSelection
            tracks.value = dbSelection.tracks
            state.value = State.READY
            updateDownloadStatus()
            return@launch
        } else {
            val apiSelection = withContext(bgDispatcher) {
                try {
                    API.getSelectionDetails( selectionId)
                } catch (e: Exception) {
                    // A failed request becomes null, which leads to the ERROR state.
                    e.printStackTrace()
                    null
                }
            }
            if (apiSelection != null && apiSelection.tracks?.isNotEmpty() == true) {
                selection.value = apiSelection
                tracks.value = apiSelection.tracks
                state.value = State.READY
            } else state.value = State.ERROR
        }
        // This also runs on the error path, where selection keeps any earlier value.
        updateDownloadStatus()
    }

    fun isCurrentSelectionLiked(): Boolean {
        return if (selection.value != null) {
            // The database query runs on the caller's thread.
            val res = DB.instance().isSelectionLiked(selection.value!!.id)
            res
        } else false
    }

    /**
     * The like state is not changed here; the current selection is only broadcast in a bundle.
     */
    fun likeClick() {
        val intent = Intent("ACTION_SELECTION_LIKE_CLICKED")
        val bundle = Bundle().apply {
            putParcelable("EXTRA_SELECTION", selection.value)
        }
        intent.putExtra("EXTRA_SELECTION_BUNDLE", bundle)
        bm.sendBroadcast(intent)
    }

    /**
     * Uses the last track with a matching id, or index 0 if none matches; with ids [5, 7, 5] and
     * track 5 the index is 2. The !! calls throw if selection or tracks is null.
     */
    fun play(track: Track) {
        // Находим индекс текущего трека
        val currentIndex = tracks.value?.takeIf { it.isNotEmpty() }
            ?.withIndex()
            ?.lastOrNull { (_, item) -> item.id == track.id }
            ?.index ?: 0
        playerHelper.playSelection(
            selection.value!!,
            tracks.value!!,
            currentIndex
        )
    }

    fun playFromNotification(trackId: Int) {
        if (trackToPlayFromNotification == trackId) return
        // Ids of zero or below are rejected, which includes the initial value 0.
        if (trackId <= 0) return
        if (tracks.value.isNullOrEmpty()) return
        // The id is stored before the lookup, so an id that is not in the list is still
        // remembered.
        trackToPlayFromNotification = trackId
        tracks.value
            ?.find { it.id == trackToPlayFromNotification }
            ?.let { play(it) }
    }

    fun playSelection() {
        tracks.value?.firstOrNull()?.let { play(it) }
    }

    private fun updateDownloadStatus() = uiScope.launch {
        _isDownloaded.value = selection.value?.let {
            val selectionId = it.id
            withContext(bgDispatcher) {
                // Content type 4 matches the download receiver; a missing selection or download
                // row gives false.
                DB.instance().getDownload(4, selectionId)?.isCompleted ?: false
            }
        } ?: false
    }

}
