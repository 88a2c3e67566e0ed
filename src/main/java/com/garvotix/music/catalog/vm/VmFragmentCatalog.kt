/*
 * VmFragmentCatalog builds the catalog screen's mixed item list: shop windows, radio, news, a rate
 * prompt and FAT dividers. It rebuilds that list when loadData is called or when a local broadcast
 * with ACTION_UPDATER_SW_NEW_UPDATED arrives. Loading is serialised: loadData takes a mutex,
 * cancels and waits for the previous job, then launches VmFragmentCatalogLoadDataInternalClosure
 * on the main scope. The helpers split into plain fetchers that call API, DB and Prefs directly
 * and return results, and mutators that change items and set newItemInserted. LiveData's value
 * setter requires the main thread, so every mutator must run there.
 */
package com.garvotix.music.catalog.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.catalog.adapter.CatalogRadioAdapter
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.adapter.RateViewAdapter
import com.garvotix.music.core.data.Banner
import com.garvotix.music.core.data.BonusState
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.ShopWindowSelections
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.util.RemoteConfig

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONException
import org.json.JSONObject

class VmFragmentCatalog(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
): AndroidViewModel(app) {

    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * loadData and the loading body are launched in this scope, so changes to items made from them
     * happen on the main thread.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Kept in display order; each entry added through addItemToList is followed by a FAT divider,
     * and items() hands readers a copy.
     */
    internal val items = mutableListOf<Any>()
    fun items() = items.toList()
    /**
     * Set to true after every insertion or day-album fill and never set to false here, so
     * observers react to each set rather than to the value.
     */
    val newItemInserted = MutableLiveData<Boolean>()
    private var loadDataJob: Job? = null
    /**
     * Makes reading and replacing loadDataJob one step, so two overlapping loadData calls cannot
     * both cancel the same old job and start two loaders.
     */
    private val loadDataMutex = Mutex()
    private var receiverDataUpdate: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_UPDATER_SW_NEW_UPDATED" -> loadData()
            }
        }
    }
    internal val isBeeline = BuildConfig.COMPANY == CompanyName.BEELINE

    init {
        // Pairs with the unregister in onCleared, so the receiver lives exactly as long as the
        // view model.
        bm.registerReceiver(receiverDataUpdate, IntentFilter().apply {
            addAction("ACTION_UPDATER_SW_NEW_UPDATED")
        })
    }

    /**
     * Returns the launched Job so loadData can cancel it; the loading steps are defined by the
     * closure class, which receives this view model.
     */
    private fun loadDataInternal() = uiScope.launch(block = VmFragmentCatalogLoadDataInternalClosure(this))

    fun loadData() = uiScope.launch {
        loadDataMutex.withLock {
            // cancelAndJoin waits until the old load has completed before the new one starts, so
            // their changes to items never interleave.
            loadDataJob?.cancelAndJoin()
            loadDataJob = loadDataInternal()
        }
    }

    /**
     * Selection carousel, slider and vertical windows become one entry holding all their
     * selections. A day-album window becomes one entry per selection, each still pointing at the
     * whole raw window. Other types are dropped, so a day-album window with 3 selections yields 3
     * entries.
     */
    internal fun getShopWindowsContent(shopWindowsRaw: List<ShopWindowSelections>): List<Any> {
        val shopWindows = mutableListOf<Any>()
        for (shopwindowRaw in shopWindowsRaw) {
            if (shopwindowRaw.type == "selection_carousel"
                    || shopwindowRaw.type == "selection_slider"
                    || shopwindowRaw.type == "selection_vertical") {
                val shopWindow = ShopWindowWithItems()
                shopWindow.shopwindow = shopwindowRaw
                shopWindow.items.addAll(shopwindowRaw.selections)
                shopWindows.add(shopWindow)
            } else if (shopwindowRaw.type == "selection_day_album") {
                for (selection in shopwindowRaw.selections) {
                    val shopWindow = ShopWindowWithItems()
                    shopWindow.shopwindow = shopwindowRaw
                    shopWindow.items.add(selection)
                    shopWindows.add(shopWindow)
                }
            }
        }
        return shopWindows
    }

    /**
     * Each day-album entry keeps the whole window, so a window with 3 selections is scanned 3
     * times. The indexOfFirst check on already-fetched ids keeps that to one fetch per id. A
     * failed fetch is logged and skipped, so the result can be shorter than the number of distinct
     * ids.
     */
    internal fun getDayAlbums(): ArrayList<Selection> {
        val dayAlbumsList = ArrayList<Selection>()
        for (listItem in items) {
            if (listItem is ShopWindowWithItems) {
                if (listItem.shopwindow.type == "selection_day_album") {
                    for (item in listItem.shopwindow.selections) {
                        try {
                            if (dayAlbumsList.indexOfFirst { selection -> selection.id == item.id } == -1) {
                                dayAlbumsList += API.getSelectionDetails(item.id)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }

                }
            }
        }
        return dayAlbumsList
    }

    /**
     * With an index, the divider goes in first and the item is then inserted at the same index,
     * pushing the divider after it. For example, index 2 gives [.., item, FAT, old2]. Without an
     * index, both are appended in the same order.
     */
    internal fun addItemToList(item: Any, index: Int? = null) {
        if (index != null) {
            items.add(index, FatDividerMultiAdapter.Divider.FAT)
            items.add(index, item)
        } else {
            items += item
            items += FatDividerMultiAdapter.Divider.FAT
        }
        newItemInserted.value = true
    }

    /**
     * Replaces the tracks of each matching selection in place with those of the fetched details.
     * Selections with no match keep their tracks, and observers are signalled even when nothing
     * matched.
     */
    internal fun fillDayAlbums(dayAlbums: List<Selection>) {
        for (listItem in items) {
            if (listItem is ShopWindowWithItems) {
                if (listItem.shopwindow.type == "selection_day_album") {
                    for (item in listItem.shopwindow.selections) {
                        try {
                            val sel = dayAlbums.find { it.id == item.id }
                            if (sel != null) {
                                item.tracks.clear()
                                item.tracks.addAll(sel.tracks)
                            }
                        } catch (_: Exception) { }
                    }
                }
            }
        }

        newItemInserted.value = true
    }

    internal fun getRadio(): ArrayList<Station> {
        val stationsOrder = DB.instance().getOrder("stations_order")
        var stations: ArrayList<Station> = DB.instance().getStationsByIds(stationsOrder)
        // abs keeps the age positive if the stored time is ahead of the clock. For example, a
        // fetch 90 minutes ago gives 5,400,000 ms, which exceeds 3,600,000, so an empty cache or
        // this result forces a refetch.
        val diff = Math.abs(prefs.stationsTime - System.currentTimeMillis())
        if (stations.size == 0 || diff > 60 * 60 * 1000) {
            try {
                val newStations: ArrayList<Station>? = API.getRadiosList()
                if (newStations != null && newStations.size > 0) {
                    DB.instance().addOrUpdateStations(newStations)
                    DB.instance().putOrder("stations_order", newStations)
                    prefs.setStationsTime()
                    stations = newStations
                } else {
                    DB.instance().clearStationsTable()
                    stations = ArrayList()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return stations
    }

    internal fun addRadio(radioList: ArrayList<Station>) {
        if (radioList.isNotEmpty()) {
            addItemToList(CatalogRadioAdapter.RadioList(radioList))
        }
    }

    /**
     * Если показывать попап за период, то добавляет в список
     */
    internal fun addNotificationIfNeed() {
        // Passing items.size as the index inserts the prompt at the end, followed by its divider.
        if (prefs.needToShowRateView) {
            addItemToList(
                RateViewAdapter.NotificationList(emptyList()),
                items.size
            )
        }
    }

    /**
     * Requests the first page of the albums catalog; any failure yields an empty list.
     */
    internal fun getNews(): List<Album> {
        return try {
            API.getAlbumsCatalog(1, true)
        } catch (e: Exception) {
            e.printStackTrace()
            listOf()
        }
    }

    /**
     * Unlike addRadio there is no emptiness check, so an empty catalog still adds an entry and a
     * divider.
     */
    internal fun addNews(catalog: List<Album>) {
        addItemToList(CatalogNewsAdapter.AlbumsList(catalog))
    }

    override fun onCleared() {
        bm.unregisterReceiver(receiverDataUpdate)
    }

    /**
     * Acts only when the first entry is a selection carousel with no Banner yet, so repeated calls
     * add nothing twice. Remote banners are inserted at 0 after the static bonus banner, so the
     * final order is remote banners, the bonus banner, then the selections.
     */
    internal fun addBannerIfNeed() {
        val firstItem = items.getOrNull(0)
        if (firstItem is ShopWindowWithItems && firstItem.shopwindow.type == "selection_carousel") {
            val bannerIndex = firstItem.items.indexOfFirst { it is Banner }
            if (bannerIndex == -1) {
                if (BuildConfig.COMPANY == CompanyName.BEELINE && prefs.getBonusStatus()?.state != BonusState.CLOSED) {
                    firstItem.items.add(0, Banner(
                        Banner.Type.STATIC,
                        null,
                        null,
                        R.drawable.ic_4g_bonus_banner
                    ))
                }
                val banners = getBanners()
                if (banners.isNotEmpty()) {
                    firstItem.items.addAll(0, banners)
                }
            }
        }
    }

    private fun getBanners(): List<Banner> {
        return try {
            // Only JSONException is caught; malformed config JSON gives no banners.
            val jsonObj = JSONObject(RemoteConfig.bannerCarouselJson)
            processJsonToGetBanners(jsonObj)
        } catch (ex: JSONException) {
            emptyList()
        }
    }

    private fun processJsonToGetBanners(json: JSONObject): List<Banner> {
        val result = mutableListOf<Banner>()

        // A missing or non-array "banners" value means no banners.
        val bannersJsonArray = json.optJSONArray("banners") ?: return emptyList()

        (0 until bannersJsonArray.length()).forEach { index ->
            val bannerJson = bannersJsonArray.optJSONObject(index) ?: return@forEach
            // optBoolean defaults to false, so a banner without the flag stays hidden.
            val isVisible = bannerJson.optBoolean("is_visible")

            if (!isVisible) return@forEach

            // Uses the block for the current language and falls back to "en"; a banner with
            // neither is skipped.
            val infoJson = bannerJson.optJSONObject(prefs.language)
                ?: bannerJson.optJSONObject("en") ?: return@forEach

            val link = infoJson.optString("link")
            val coverJson = infoJson.optJSONObject("cover")
            val cover = coverJson?.optString("android")

            // optString yields an empty string for a missing link, so a banner needs both a link
            // and an android cover to be kept.
            if (link.isBlank() || cover.isNullOrBlank()) return@forEach

            result.add(Banner(
                Banner.Type.DYNAMIC,
                cover,
                link,
                null
            ))
        }


        return result
    }
}
