/*
 * Holds the liked collections, downloaded tracks and listened-tracks history for the "my music"
 * screen in LiveData, and refreshes them from background loads. Local broadcasts drive the
 * refreshes: auth changes, like and unlike actions, sync steps, downloads and removals, and the
 * end of a listened-tracks page load each trigger the matching reload. The four receivers are
 * registered in init and unregistered in onCleared, so they live exactly as long as the view
 * model. reloadData clears everything and then launches every reload as its own coroutine, each
 * fetching inside withContext on an IO dispatcher. currentPage and pagesCount are the paging state
 * shared by getMoreListenedTracks, the paging receiver and clearMoreListenedTracks.
 */
package com.garvotix.music.mymusic.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentMyMusic(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app) {
    companion object {
        private const val ACTION_LOAD_MORE_LISTENED_TRACKS_ENDED = "ACTION_LOAD_MORE_LISTENED_TRACKS_ENDED"
        private const val EXTRA_LISTENED_TRACKS_PAGES_COUNT = "EXTRA_LISTENED_TRACKS_PAGES_COUNT"
    }

    /**
     * Each reload replaces these with a new list, while clearAllCollections empties the current
     * list in place and reassigns it so that observers are notified.
     */
    val selections = MutableLiveData<ArrayList<Selection>>()
    val albums = MutableLiveData<ArrayList<AlbumFull>>()
    val tracks = MutableLiveData<ArrayList<Track>>()
    val people = MutableLiveData<ArrayList<People>>()
    val playlistInfo = MutableLiveData<ArrayList<PlaylistInfo>>()

    /**
     * listenedTracks holds the listened-tracks list taken from the first loaded entry;
     * clearMoreListenedTracks resets listenedTracksMore to null.
     */
    val listenedTracks = MutableLiveData<ArrayList<Track>>()
    val listenedTracksMore = MutableLiveData<ArrayList<Track>>()
    /**
     * isWaitingListenedTracksMore also works as a lock, so getMoreListenedTracks does not start a
     * second page while one is pending.
     */
    val isWaitingListenedTracks = MutableLiveData<Boolean>()
    val isWaitingListenedTracksMore = MutableLiveData<Boolean>()

    /**
     * A pagesCount of -1 means the total is unknown, so the first request is always allowed. For
     * example, once a broadcast sets pagesCount to 3, requests go on while currentPage is 1 or 2
     * and stop when it reaches 3.
     */
    internal var currentPage = 0
    internal var pagesCount = -1


    val loadedTracks = MutableLiveData<ArrayList<Track>>()
    val collectionIsLoading = MutableLiveData<Boolean>()

    /**
     * Unregisters all four receivers from init, so LocalBroadcastManager does not keep this view
     * model reachable after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        bm.unregisterReceiver(authReceiver)
        bm.unregisterReceiver(likeUpdateReceiver)
        bm.unregisterReceiver(loadMoreListenedReceiver)
        bm.unregisterReceiver(downloadReceiver)

    }

    /**
     * Seeded in init from Auth.isAllowPreferences and updated by authReceiver and reloadData.
     */
    val isAuthorized = SingleLiveEvent<Boolean>()

    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "MESSAGE_AUTH_STATE_CHANGED") {
                if (Auth.getUser() != null) {
                    // Login work runs only on a change from false to true, so repeated auth
                    // broadcasts while logged in start no second sync or reload.
                    if (isAuthorized.value == false) {
                        isAuthorized.value = true
                        LikesAndPlaylistsSyncService.startSync(app)
                        SyncService.startSync(app)
                        reloadData(true, true)
                    }
                } else {
                    isAuthorized.value = false
                    // On logout, the listened tracks are cleared too (apiRefresh is true), but no
                    // loading indicator is shown.
                    clearAllCollections(true, false)
                }
            }
        }
    }

    /**
     * Lists whose value is null are skipped. Listened tracks are cleared only when apiRefresh is
     * true, because only then does reloadData fetch them again.
     */
    private fun clearAllCollections(apiRefresh: Boolean, showShimmer: Boolean) {
        playlistInfo.value?.let { it.clear(); playlistInfo.value = it }
        selections.value?.let { it.clear(); selections.value = it }
        albums.value?.let { it.clear(); albums.value = it }
        tracks.value?.let { it.clear(); tracks.value = it }
        people.value?.let { it.clear(); people.value = it }
        loadedTracks.value?.let { it.clear(); loadedTracks.value = it }
        if (apiRefresh) {
            if (showShimmer) {
                isWaitingListenedTracks.value = true
            }
            listenedTracks.value?.let { it.clear(); listenedTracks.value = it }
        }

    }

    private val likeUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_LIKE_ALBUM",
                "ACTION_UNLIKE_ALBUM" -> {
                    reloadAlbums()
                }
                "ACTION_LIKE_TRACK",
                "ACTION_UNLIKE_TRACK" -> {
                    reloadTracks()
                }
                "ACTION_LIKE_SELECTION",
                "ACTION_UNLIKE_SELECTION" -> {
                    reloadSelections()
                }
                "ACTION_PLAYLISTS_UPDATED" -> {
                    reloadPlaylists()
                }
                "ACTION_LIKE_PEOPLE",
                "ACTION_UNLIKE_PEOPLE" -> {
                    reloadPeople()
                }
                "LIKES_CHANGED" -> {
                    // Only the LIKES_UPDATED sync step triggers a reload of the local collections
                    // without an API refresh; other steps and a missing extra are ignored.
                    val step =
                        intent.getSerializableExtra("EXTRA_SERVICE_STEP") as LikesAndPlaylistsSyncService.ServiceStep?
                    if (step == LikesAndPlaylistsSyncService.ServiceStep.LIKES_UPDATED) {
                        reloadData(false, false)
                    }
                }
            }
        }
    }

    private val loadMoreListenedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                ACTION_LOAD_MORE_LISTENED_TRACKS_ENDED -> {
                    // A missing extra gives 0, so the pagesCount > currentPage check in
                    // getMoreListenedTracks fails and paging stops.
                    pagesCount = intent.getIntExtra(EXTRA_LISTENED_TRACKS_PAGES_COUNT, 0)
                    isWaitingListenedTracksMore.value = false
                }
            }
        }
    }

    /**
     * Runs for both downloads and removals, and in either case refetches loadedTracks.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            reloadLoadedTracks()
        }
    }

    init {
        // Set before the auth receiver is registered, so the first broadcast compares against a
        // real value.
        isAuthorized.value = Auth.isAllowPreferences()

        val filter = IntentFilter()
        filter.addAction("MESSAGE_AUTH_STATE_CHANGED")
        bm.registerReceiver(authReceiver, filter)

        val likesFilter = IntentFilter()
        // EXTRA_SERVICE_STEP — ServiceStep
        likesFilter.addAction("LIKES_CHANGED")
        likesFilter.addAction("ACTION_LIKE_TRACK")
        likesFilter.addAction("ACTION_UNLIKE_TRACK")
        likesFilter.addAction("ACTION_LIKE_ALBUM")
        likesFilter.addAction("ACTION_UNLIKE_ALBUM")
        likesFilter.addAction("ACTION_LIKE_SELECTION")
        likesFilter.addAction("ACTION_UNLIKE_SELECTION")
        likesFilter.addAction("ACTION_LIKE_PEOPLE")
        likesFilter.addAction("ACTION_UNLIKE_PEOPLE")
        likesFilter.addAction("ACTION_PLAYLISTS_UPDATED")
        bm.registerReceiver(likeUpdateReceiver, likesFilter)

        val likesAPIFilter = IntentFilter()
        // EXTRA_LISTENED_TRACKS_PAGES_COUNT — количество доступных страниц треков, которые прослушал пользователь
        likesAPIFilter.addAction(ACTION_LOAD_MORE_LISTENED_TRACKS_ENDED)
        bm.registerReceiver(loadMoreListenedReceiver, likesAPIFilter)

        val toDownload = IntentFilter()
        toDownload.addAction("ACTION_DOWNLOAD_TRACK")
        toDownload.addAction("ACTION_REMOVE_TRACK")
        bm.registerReceiver(downloadReceiver, toDownload)

        // The listened-tracks indicator starts on; only a reloadListenedTracks run with
        // showShimmer true sets it back to false.
        isWaitingListenedTracks.value = true
    }


    /**
     * The reloads run as independent coroutines, so this returns before any of them finishes. When
     * preferences are not allowed it stops after clearing and marks the user unauthorized. For
     * example, the sync path calls reloadData(false, false): listened tracks are kept and only the
     * local collections are fetched again.
     */
    fun reloadData(apiRefresh: Boolean, showShimmer: Boolean) {
        clearAllCollections(apiRefresh, showShimmer)
        val allowPreferences = Auth.isAllowPreferences()
        if (!allowPreferences) {
            isAuthorized.value = false
            collectionIsLoading.value = false
            return
        }
        collectionIsLoading.value = true

        if (apiRefresh) {
            reloadListenedTracks(showShimmer)
        }
        reloadLoadedTracks()
        reloadTracks()
        reloadAlbums()
        reloadPlaylists()
        reloadSelections()
        reloadPeople()
        collectionIsLoading.value =
            false // в идеале ожидание должно заканчиваться только после загрузки всего
    }

    fun reloadAlbums() = CoroutineScope(Dispatchers.Main).launch {
        val albumFullList = withContext(Dispatchers.IO, VmFragmentMyMusicReloadAlbumsAlbumsTmpClosure1x1())

        // Copies each album's track ids into trackIds before publishing, so observers get albums
        // with that field filled.
        albumFullList.forEach { album ->
            album.trackIds = album.tracks.map { it.id }
        }
        albums.value = albumFullList
    }

    private fun reloadTracks() = CoroutineScope(Dispatchers.Main).launch {
        val list = withContext(Dispatchers.IO, VmFragmentMyMusicReloadTracksTrsClosure1x1())
        tracks.value = list
    }

    private val uiScope = CoroutineScope(Dispatchers.Main)
    internal val bgDispatcher = Dispatchers.IO

    private fun reloadListenedTracks(showShimmer: Boolean) = uiScope.launch {
        if (showShimmer) {
            isWaitingListenedTracks.postValue(true)
        }
        val list = withContext(bgDispatcher, VmFragmentMyMusicReloadListenedTracksListenedClosure1x1())
        list.let {
            // The result is used only when the first element has the slug "listen-tracks";
            // otherwise listenedTracks keeps its current value.
            if (it.isNotEmpty() && it[0]?.slug == "listen-tracks") {
                listenedTracks.postValue(it[0]?.tracks)
            }
        }
        // Turning the indicator off is tied to showShimmer, just like turning it on, so a run that
        // did not show it does not hide one started elsewhere.
        if (showShimmer) {
            isWaitingListenedTracks.postValue(false)
        }
    }

    /**
     * Puts paging back into the unknown-total state, so the next getMoreListenedTracks call starts
     * again from page 1.
     */
    fun clearMoreListenedTracks(stopWaiting: Boolean) {
        pagesCount = -1
        currentPage = 0
        if (stopWaiting) {
            isWaitingListenedTracksMore.value = false
        }
        listenedTracksMore.value = null
    }

    fun getMoreListenedTracks() {
        if (isWaitingListenedTracksMore.value == true) {
            return
        } else if (pagesCount > currentPage || pagesCount == -1) {
            isWaitingListenedTracksMore.value = true
            // есть страницы для загрузки
            currentPage += 1
            // The launched block receives this view model; the paging receiver later sets
            // pagesCount and clears the waiting flag.
            uiScope.launch(block = VmFragmentMyMusicGetMoreListenedTracksClosure(this))
        }
    }

    private fun reloadLoadedTracks() = CoroutineScope(Dispatchers.Main).launch {
        val list = withContext(Dispatchers.IO, VmFragmentMyMusicReloadLoadedTracksLoadTracksClosure1x1())
        loadedTracks.value = list
    }

    private fun reloadPlaylists() = CoroutineScope(Dispatchers.Main).launch {
        val list = withContext(Dispatchers.IO, VmFragmentMyMusicReloadPlaylistsPlaylistsTmpClosure1x1())
        val output = ArrayList<PlaylistInfo>()
        // Pairs each playlist with its tracks and uses an empty list when the DB returns null for
        // a playlist.
        list.forEach { playlist ->
            val tracksFromPlaylist = DB.instance().getTracksFromPlaylist(playlist.id) ?: listOf()
            output.add(PlaylistInfo(playlist, ArrayList(tracksFromPlaylist)))
        }
        playlistInfo.value = output
    }

    private fun reloadSelections() = CoroutineScope(Dispatchers.Main).launch {
        val list = withContext(Dispatchers.IO, VmFragmentMyMusicReloadSelectionsSelsClosure1x1())
        selections.value = list
    }

    private fun reloadPeople() = CoroutineScope(Dispatchers.Main).launch {
        val list = withContext(Dispatchers.IO, VmFragmentMyMusicReloadPeopleLikedPeopleClosure1x1())
        people.value = list
    }

    /**
     * Records which section's "more" view was opened; it starts as UNDEFINED and is read back
     * through getMoreType.
     */
    private var moreType: DataType = DataType.UNDEFINED

    fun more(dataType: DataType) {
        // The analytics label is "my-music-" followed by the enum name.
        Analytics.Content.showMore("my-music-${dataType.name}")
        moreType = dataType
    }

    fun getMoreType() = moreType
}
