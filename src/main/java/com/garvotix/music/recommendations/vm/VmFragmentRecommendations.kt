/*
 * Builds and holds the recommendations screen's item list and reacts to local broadcasts about
 * data updates, "show more" requests and switching between online and offline. The init block
 * registers three receivers and starts a first load, and onCleared unregisters the same three.
 * Each load goes through loadData, which uses a mutex to cancel the previous load job before it
 * starts a new one; the load and "give me more" work runs in closure objects that receive this
 * instance. The refreshing flag combines the updater service's state with an internal flag.
 */
package com.garvotix.music.recommendations.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.adapter.RateViewAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.recommendations.data.ShowCaseData

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class VmFragmentRecommendations(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app), KoinComponent {

    /**
     * Read and replaced only while loadDataMutex is held inside loadData.
     */
    private var loadDataJob: Job? = null
    /**
     * Changed only when updateRefreshingStatus gets a non-null argument, and ORed with the service
     * state there.
     */
    private var internalUpdateInProgress = false
    internal val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal val bgDispatcher = Dispatchers.IO
    /**
     * Every coroutine this class starts is launched in this Main-thread scope.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val loadDataMutex = Mutex()
    private val navigation by inject<Navigation>()

    /**
     * Holds mixed entries: ShowCaseData sections, a banner marker string, a rate-view entry and
     * FAT dividers, built by updateItems.
     */
    val items = MutableLiveData<List<Any>>()
    val isRefreshing = MutableLiveData<Boolean>()

    /**
     * Set from the current items when a show-more broadcast arrives; dataToShowMore is reset to
     * null at the same moment.
     */
    val initialDataToShowMore = MutableLiveData<ShowCase?>()
    val dataToShowMore = MutableLiveData<ShowCaseData?>()

    /**
     * cancelAndJoin suspends while the lock is held, so two quick calls run one after the other:
     * the second waits until the first has stored its job, then cancels it. The returned Job is
     * the outer launcher, not the load job itself.
     */
    fun loadData(): Job {
        return uiScope.launch {
            loadDataMutex.withLock {
                loadDataJob?.cancelAndJoin()
                loadDataJob = loadDataInternal()
            }
        }
    }

    /**
     * Returns as soon as the job is launched; the closure does the actual loading.
     */
    private fun loadDataInternal(): Job {
        return uiScope.launch(block = VmFragmentRecommendationsLoadDataInternalClosure(this))
    }

    /**
     * Example without selected-genre: the sections [listen-tracks, B, selections with no
     * selections, D] become [B, D], then [marker, B, D]. If the rate view is due it goes in at
     * index 3/2=1, giving [marker, rate, B, D]. Dividers then go in at 3, 2 and 1, giving [marker,
     * FAT, rate, FAT, B, FAT, D].
     */
    internal fun updateItems(showCases: List<ShowCase>) {
        val itemData: MutableList<Any> = ArrayList()
        for (sc in showCases) {
            if (sc.slug == "listen-tracks") {
                continue
            }

            //Не передаем пустые секции
            if (sc.isEmpty) {
                continue
            }
            // selected-genre with no tracks is kept only if it has albums, and is dropped if it
            // has neither; with tracks it falls through to the normal add below.
            if ("selected-genre" == sc.slug) {
                if (sc.tracks.isEmpty()) {
                    if (sc.albums.isNotEmpty()) {
                        sc.tracks.clear()
                        itemData.add(ShowCaseData(sc))
                    }
                    continue
                }
            } else if ("selections" == sc.slug) {
                if (sc.selections.isEmpty()) {
                    continue
                }
            }
            itemData.add(ShowCaseData(sc))
        }

        // Checks the incoming showCases, not itemData, so a selected-genre section hides the
        // banner even when that section was dropped above.
        var needAddDummy = true
        for (sc in showCases) {
            if (sc.slug == "selected-genre") {
                needAddDummy = false
                break
            }
        }
        // The banner is added only when at least one section survived.
        if (itemData.size > 0 && needAddDummy) {
            //добавляем баннер настроек
            itemData.add(0, ":__PreferencesBannerMultiAdapter__:")
        }
        // The middle index is computed after the banner is inserted; on an empty list the rate
        // view lands at index 0.
        if (prefs.needToShowRateView) {
            itemData.add(itemData.size / 2, RateViewAdapter.NotificationList(emptyList()))
        }

        // Counting down from the last index means each insert leaves the lower indices unchanged,
        // so a FAT divider ends up between every pair of neighbours.
        var i = itemData.size - 1
        while (i > 0) {
            itemData.add(i, FatDividerMultiAdapter.Divider.FAT)
            i--
        }
        items.value = itemData
    }

    /**
     * indexOf uses equals and gives -1 when trackToPlay is not in tracks; that value is passed on
     * unchanged.
     */
    fun play(tracks: ArrayList<Track>, trackToPlay: Track) {
        playerHelper.playGeneric(tracks, tracks.indexOf(trackToPlay))
    }

    /**
     * With force, both stored times are set to 0 before the update service starts.
     */
    fun refresh(force: Boolean) {
        if (force) {
            prefs.recommendationsTime = 0
            prefs.recommendationsListenTime = 0
        }
        DataUpdaterService.startUpdate(getApplication<Application>())
    }

    /**
     * The end of a recommendations update triggers a reload; updater start and end only recompute
     * isRefreshing and keep the internal flag as it is.
     */
    private var receiverDataUpdate: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                "ACTION_UPDATER_RECOMMENDATIONS_END" -> {
                    loadData()
                }
                "ACTION_UPDATER_START",
                "ACTION_UPDATER_END" -> updateRefreshingStatus(null)
            }
        }
    }

    /**
     * A missing slug becomes an empty string, which is still reported to analytics. Navigation
     * happens only when a ShowCaseData with that slug is in the current items, but
     * initialDataToShowMore is set either way, possibly to null.
     */
    private val receiverShowMore: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                SHOW_MORE_RECOMMENDATIONS -> {
                    val slug = intent.getStringExtra(EXTRA_SHOW_MORE_SLUG) ?: ""
                    Analytics.Content.showMore(slug)
                    val data = items.value?.firstOrNull {
                        it is ShowCaseData && it.showCase?.slug == slug
                    } as ShowCaseData?
                    initialDataToShowMore.value = data?.showCase
                    dataToShowMore.value = null
                    if (data != null) {
                        navigation.showRecommendationsMore()
                    }
                }
                // The page defaults to 1, and a genre of -1 means the extra is absent, so the
                // request is ignored. The album path is used only for selected-genre with the
                // album flag set.
                GIVE_ME_MORE -> {
                    val slug = intent.getStringExtra(EXTRA_SHOW_MORE_SLUG) ?: return
                    val page = intent.getIntExtra(EXTRA_SHOW_MORE_PAGE, 1)
                    val genre: Int
                    val isAlbum: Boolean
                    when (slug) {
                        "listen-tracks",
                        "now-listening" -> getMoreRecommendations(slug, page)
                        "selected-genre" -> {
                            genre = intent.getIntExtra(EXTRA_SHOW_MORE_GENRE, -1)
                            if (genre == -1) {
                                return
                            }
                            isAlbum = intent.getBooleanExtra(EXTRA_SHOW_MORE_IS_ALBUM, false)
                            if (isAlbum) {
                                getMoreRecommendationsAlbumsByGenre(slug, page, genre)
                            } else {
                                getMoreRecommendationsByGenre(slug, page, genre)
                            }
                        }
                        "genre-new-tracks" -> {
                            genre = intent.getIntExtra(EXTRA_SHOW_MORE_GENRE, -1)
                            if (genre == -1) {
                                return
                            }
                            getMoreRecommendationsByGenre(slug, page, genre)
                        }
                        else -> return
                    }
                }
            }
        }
    }

    /**
     * Unregisters exactly the three receivers that init registers.
     */
    override fun onCleared() {
        bm.unregisterReceiver(receiverDataUpdate)
        bm.unregisterReceiver(receiverShowMore)
        bm.unregisterReceiver(offlineModeReceiver)
    }

    /**
     * Each of these launches its closure and returns at once; unlike loadData, they are not
     * serialized and may overlap.
     */
    fun getMoreRecommendations(slug: String, newPage: Int): Job {
        return uiScope.launch(
            block = VmFragmentRecommendationsGetMoreRecommendationsClosure(this, slug, newPage)
        )
    }

    fun getMoreRecommendationsByGenre(slug: String, newPage: Int, genreId: Int): Job {
        return uiScope.launch(
            block = VmFragmentRecommendationsGetMoreRecommendationsByGenreClosure(this, slug, newPage, genreId)
        )
    }

    fun getMoreRecommendationsAlbums(slug: String, newPage: Int): Job {
        return uiScope.launch(
            block = VmFragmentRecommendationsGetMoreRecommendationsAlbumsClosure(this, slug, newPage)
        )
    }

    fun getMoreRecommendationsAlbumsByGenre(slug: String, newPage: Int, genreId: Int): Job {
        return uiScope.launch(
            block = VmFragmentRecommendationsGetMoreRecommendationsAlbumsByGenreClosure(
                this,
                slug,
                newPage,
                genreId
            )
        )
    }

    /**
     * Example: service idle and internal flag true gives true; passing null keeps the last
     * internal value.
     */
    internal fun updateRefreshingStatus(updateInProgress: Boolean? = null) {
        if (updateInProgress != null) {
            internalUpdateInProgress = updateInProgress
        }
        isRefreshing.value = DataUpdaterService.isRecommendationsInProgress
                || internalUpdateInProgress
    }

    /**
     * Refreshes without forcing, and only when the change leaves the app online.
     */
    private val offlineModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Prefs.ONLINE_OFFLINE_CHANGED && !prefs.isOffline) {
                refresh(false)
            }
        }
    }

    /**
     * Placed after all the receiver properties because Kotlin runs initializers in text order;
     * above them, the receivers would still be null when registered. Items are emptied first, so
     * the show-more lookup finds an empty list and not null.
     */
    init {
        items.value = emptyList()
        var filter = IntentFilter()
        filter.addAction("ACTION_UPDATER_START")
        filter.addAction("ACTION_UPDATER_RECOMMENDATIONS_END")
        filter.addAction("ACTION_UPDATER_END")
        bm.registerReceiver(receiverDataUpdate, filter)
        filter = IntentFilter()
        filter.addAction(SHOW_MORE_RECOMMENDATIONS)
        filter.addAction(GIVE_ME_MORE)
        bm.registerReceiver(receiverShowMore, filter)
        filter = IntentFilter()
        filter.addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        bm.registerReceiver(offlineModeReceiver, filter)
        updateRefreshingStatus(null)
        loadData()
    }

    /**
     * Action names and extra keys shared with the code that sends these broadcasts.
     */
    companion object {
        val SHOW_MORE_RECOMMENDATIONS = "SHOW_MORE_RECOMMENDATIONS"
        val EXTRA_SHOW_MORE_SLUG = "EXTRA_SHOW_MORE_SLUG"
        val EXTRA_SHOW_MORE_PAGE = "EXTRA_SHOW_MORE_PAGE"
        val EXTRA_SHOW_MORE_GENRE = "EXTRA_SHOW_MORE_GENRE"
        val EXTRA_SHOW_MORE_IS_ALBUM = "EXTRA_SHOW_MORE_IS_ALBUM"
        val GIVE_ME_MORE = "GIVE_ME_MORE"
        val EXTRA_PEOPLE_IS_LIKED = "EXTRA_PEOPLE_IS_LIKED"
        val EXTRA_PEOPLE = "EXTRA_PEOPLE"
    }
}
