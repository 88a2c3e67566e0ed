/*
 * Backs a search screen with LiveData for suggestions, main results, paged "more" results, running
 * flags, network mode, top searches and authorization. Each coroutine body runs on a main-thread
 * scope and is handed to a separate closure class that receives this instance. search and
 * searchMore take searchMutex, cancel and join the current searchJob, then store the newly
 * launched job, so one tracked search job replaces the last. Receivers registered in init keep
 * networkMode and isAuthorized current until onCleared unregisters them.
 */
package com.garvotix.music.search.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.SearchResults
import com.garvotix.music.core.data.legacy.entity.SearchSuggest
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.NetworkUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VmFragmentSearch(
    private val app: Application,
    private val bm: LocalBroadcastManager,
    private val prefs: Prefs,
    private val playerHelper: PlayerHelper
) : AndroidViewModel(app), KoinComponent {

    /**
     * Resolved lazily through Koin, so the first read happens inside configureNetworkMode during
     * init.
     */
    private val networkUtils by inject<NetworkUtils>()

    val searchSuggest = MutableLiveData<Pair<SearchSuggest?, String>>()
    val searchResults = MutableLiveData<SearchResults>()
    /**
     * Collects paged results across searchMore calls. search and a searchMore with offset 0
     * replace it with an empty instance, and getPreviousSearchMoreResults hands out this same
     * instance.
     */
    internal var searchMoreResults = SearchResults()
    val searchMoreNewResults = MutableLiveData<SearchResults>()
    val searchIsRunningLive = MutableLiveData<Boolean>()
    val searchMoreIsRunningLive = MutableLiveData<Boolean>()
    private var suggestIsRunning = false
    private var searchMainIsRunning = false
    private var searchMoreIsRunning = false
    /**
     * Keeps the last type passed to searchMore that was not UNDEFINED, so a call using the default
     * argument reuses the previous category.
     */
    internal var contentTypeForSearchMore = DataType.UNDEFINED
    val networkMode = MutableLiveData<NetworkMode>()
    internal val _topSearch = MutableLiveData<List<ShowCase>>()
    val topSearch: LiveData<List<ShowCase>>
        get() = _topSearch
    val isAuthorized = MutableLiveData<Boolean>()


    internal var lastSuggestQuery = ""
    internal var lastSearchQuery = ""

    internal var searchJob: Job? = null
    internal val uiScope = CoroutineScope(Dispatchers.Main)

    private val ioScope = CoroutineScope(Dispatchers.IO)
    internal val bgDispatcher = Dispatchers.IO
    /**
     * Holds the read, cancel and reassign of searchJob together, so two quick calls cannot both
     * cancel the same old job and leave two searches running.
     */
    internal val searchMutex = Mutex()

    private val offlineModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            configureNetworkMode()
        }
    }

    private val networkStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            configureNetworkMode()
        }
    }

    private val authReceiver = VmFragmentSearchAuthReceiverClosure(this)

    init {
        // Runs before any receiver is registered, so networkMode has a value even if no broadcast
        // ever arrives.
        configureNetworkMode()
        var filter = IntentFilter()
        filter.addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        bm.registerReceiver(offlineModeReceiver, filter)

        filter = IntentFilter()
        filter.addAction("ACTION_CONNECTED")
        filter.addAction("ACTION_DISCONNECTED")
        bm.registerReceiver(networkStatusReceiver, filter)

        // Seeded directly because the auth receiver only reacts to later state changes.
        isAuthorized.value = Auth.isAuth()

        filter = IntentFilter()
        filter.addAction("MESSAGE_AUTH_STATE_CHANGED")
        bm.registerReceiver(authReceiver, filter)
        loadTopSearch()
    }

    /**
     * Each receiver was registered exactly once in init, so each is unregistered once here.
     */
    override fun onCleared() {
        bm.unregisterReceiver(offlineModeReceiver)
        bm.unregisterReceiver(networkStatusReceiver)
        bm.unregisterReceiver(authReceiver)
    }

    /**
     * Takes no lock and does not touch searchJob, so suggestion requests run alongside each other
     * and alongside searches.
     */
    fun getSuggest(text: String) = uiScope.launch(block = VmFragmentSearchGetSuggestClosure(this, text))

    fun search(text: String) = uiScope.launch {
        searchMutex.withLock {
            lastSearchQuery = text
            // Reset before the old job is cancelled, so paging for the new query starts from
            // nothing.
            searchMoreResults = SearchResults()
            // Waits for the old job to finish, not only to be told to stop, before the new one is
            // launched.
            searchJob?.cancelAndJoin()
            searchJob = searchInternal(text)
        }
    }

    private fun searchInternal(text: String) = uiScope.launch(block = VmFragmentSearchSearchInternalClosure(this, text))

    fun searchMore(offset: Int, contentType: DataType = DataType.UNDEFINED) = uiScope.launch {
        // Cleared before taking the lock, so observers see null straight away even while another
        // search holds the mutex.
        searchMoreNewResults.value = null
        searchMutex.withLock {
            val text = lastSearchQuery
            // A nonzero offset keeps whatever was collected for the current query.
            if (offset == 0)
                searchMoreResults = SearchResults()

            searchJob?.cancelAndJoin()
            // For example, searchMore(30) after searchMore(0, DataType.ALBUM) keeps ALBUM as the
            // category.
            if (contentType != DataType.UNDEFINED)
                contentTypeForSearchMore = contentType
            searchJob = searchMoreInternal(text, offset)
        }
    }

    private fun searchMoreInternal(text: String, offset: Int) =
        uiScope.launch(block = VmFragmentSearchSearchMoreInternalClosure(this, text, offset))

    fun lastSuggestQuery() = lastSuggestQuery

    internal fun setSuggestIsRunning(v: Boolean) {
        suggestIsRunning = v
        configureSearchIsRunning()
    }

    internal fun setSearchMainIsRunning(v: Boolean) {
        searchMainIsRunning = v
        configureSearchIsRunning()
    }

    internal fun setSearchMoreIsRunning(v: Boolean) {
        searchMoreIsRunning = v
        configureSearchMoreIsRunning()
    }


    private fun configureSearchIsRunning() {
        // The flag is true while either the suggestion request or the main search is running;
        // suggest false with main true gives true.
        searchIsRunningLive.value = suggestIsRunning || searchMainIsRunning
    }

    private fun configureSearchMoreIsRunning() {
        searchMoreIsRunningLive.value = searchMoreIsRunning
    }

    /**
     * Only these four types have a category string; every other type gives null.
     */
    internal fun getCategoryName(contentType: DataType) =
        when (contentType) {
            DataType.ALBUM -> "album"
            DataType.ARTIST -> "people"
            DataType.TRACK -> "track"
            DataType.SELECTION -> "selection"
            else -> null
        }

    // Fills in album track ids and selection stats while the current search job stays active
    internal fun getFullInfoForSearchResult(searchResult: SearchResults?) {
        if (searchResult == null)
            return
        // The return inside these inline lambdas leaves the whole method, so once searchJob stops
        // being active, later albums and all selections are skipped. If searchJob is null, the
        // item is skipped but the loop goes on.
        searchResult.albums?.let { albums ->
            albums.forEach { album ->
                searchJob?.let {
                    if (it.isActive) {
                        // A failed fetch is printed and leaves the album with an empty trackIds
                        // list.
                        val fullAlbum = try {
                            API.getAlbumFull(album.id).value
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        album.trackIds = fullAlbum?.trackIds.orEmpty()
                    } else return
                }
            }
        }

        searchResult.selections?.let { selections ->
            selections.forEach { selection ->
                searchJob?.let {
                    if (it.isActive) {
                        val selectionDetails = try {
                            API.getSelectionDetails(selection.id)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        // When details could not be fetched, both counts fall back to zero.
                        selection.tracksCount = selectionDetails?.tracksCount ?: 0
                        selection.tracksDuration = selectionDetails?.tracksDuration ?: 0
                    } else return
                }
            }
        }
    }

    fun getPreviousSearchMoreResults() = searchMoreResults

    private fun configureNetworkMode() {
        // Lost connectivity takes precedence, so DISCONNECTED is reported even when the offline
        // preference is also set.
        when {
            !networkUtils.isConnected -> {
                networkMode.value = NetworkMode.DISCONNECTED
            }
            prefs.isOffline() -> {
                networkMode.value = NetworkMode.OFFLINE_MODE
            }
            else -> {
                networkMode.value = NetworkMode.CONNECTED
            }
        }
    }

    fun lastSearchQuery() = lastSearchQuery

    fun playTrack(track: Track) {
        playerHelper.playOneTrack(track)
    }

    private fun loadTopSearch() = uiScope.launch(block = VmFragmentSearchLoadTopSearchClosure(this))

    /**
     * UNKNOWN is never assigned in this class.
     */
    enum class NetworkMode {
        UNKNOWN, CONNECTED, DISCONNECTED, OFFLINE_MODE
    }

    companion object {
        private const val kDefaultLoadMoreLimit = 30
        private const val kDefaultLoadLimit = 3
    }
}
