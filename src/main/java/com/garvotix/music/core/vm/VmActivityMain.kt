/*
 * Drives the main activity's state through LiveData that the activity observes: the current
 * screen, one-shot activity launch requests, a search back-press event and an app-update alert
 * level. Construction does all the setup. It compares the app version with the remote-configured
 * support range, picks the first activity from the onboarding flag, sets the catalog screen, and
 * registers local broadcast receivers. Those receivers turn incoming actions into LiveData values
 * or into playback through PlayerHelper. The activity calls resume() to start background sync and
 * statistics jobs, and onCleared() unregisters the receivers.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.AutoAuthAndStatusService
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.StatSenderService
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.RemoteConfig
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.core.util.TrafficStatsCollector
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Every receiver here uses the injected local broadcast manager, and collections play through the
 * player helper; Prefs and NetworkUtils are resolved by Koin on first use.
 */
class VmActivityMain(
        app: Application,
        val bm: LocalBroadcastManager,
        val playerHelper: PlayerHelper
) : AndroidViewModel(app), KoinComponent {

    private val _currentScreen = MutableLiveData<Screen>()
    val currentScreen: LiveData<Screen> get() = _currentScreen

    /**
     * Set from init and from the auth, genre and bonus receivers; NONE is posted when onboarding
     * is already done.
     */
    private val _startActivity = SingleLiveEvent<ActivityToShow>()
    val startActivity: LiveData<ActivityToShow> get() = _startActivity

    private val _searchOnBackPressed = SingleLiveEvent<Boolean>()
    val searchOnBackPressed: LiveData<Boolean> get() = _searchOnBackPressed

    /**
     * Holds the navigation item to return to after search, starting at recommendations; nothing in
     * this class reads or writes it after construction.
     */
    var navigationItemIdBeforeSearch = R.id.nav_recommendations


    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * The main scope runs play requests so the player helper is called on the UI thread, while the
     * IO scope runs network calls such as notificationOpened.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)

    private val prefs: Prefs by inject()
    private val networkUtils: NetworkUtils by inject()

    /**
     * Posted by init: THREE_LEVEL_ALERT when the app is at or below the minimum supported version,
     * TWO_LEVEL_ALERT when it is above the minimum but below the latest.
     */
    enum class NeedUpdateLevel {
        TWO_LEVEL_ALERT,
        THREE_LEVEL_ALERT,
    }

    enum class Screen {
        SPLASH,
        NO_INTERNET,
        CATALOG,
        RECOMMENDATIONS,
        MY_MUSIC
    }

    enum class ActivityToShow {
        NONE,
        AUTH,
        SELECT_GENRES,
        ONBOARDING,
        BONUS
    }

    /**
     * Returns true in every case. While the no-internet screen is showing and there is still no
     * connection, the requested screen is ignored and NO_INTERNET is set again, which re-notifies
     * observers.
     */
    fun onNavigation(screen: Screen): Boolean {
        if (_currentScreen.value == Screen.NO_INTERNET && !networkUtils.isConnected) {
            _currentScreen.value = Screen.NO_INTERNET
        } else {
            _currentScreen.value = screen
        }
        return true
    }

    /**
     * Init registers this receiver only when local data is empty. On the first update-finished
     * broadcast it unregisters itself and switches to NO_INTERNET if the data is still empty.
     */
    private val receiverDataUpdate = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bm.unregisterReceiver(this)
            if (!checkData()) {
                _currentScreen.value = Screen.NO_INTERNET
            }
        }
    }

    /**
     * True when the database's countOrder for "sw_order" is above zero; init and the update
     * receiver both use it to decide whether data exists.
     */
    private fun checkData(): Boolean {
        return DB.instance().countOrder("sw_order") > 0
    }

    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_AUTH" -> {
                    _startActivity.value = ActivityToShow.AUTH
                }
                else -> {
                }
            }
        }
    }

    /**
     * Genre selection opens only for authorised users; otherwise Auth handles the request itself.
     * A back press in search is forwarded as a single true event.
     */
    private val receiverShowFragment = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_SELECT_GENRES" -> {
                    if (Auth.isAuth())
                        _startActivity.value = ActivityToShow.SELECT_GENRES
                    else
                        Auth.performActionForAllowPreferences()
                }
                "ACTION_SHOW_SEARCH_MORE" -> {
                }
                "ACTION_SEARCH_ON_BACK_PRESSED" -> {
                    _searchOnBackPressed.value = true
                }
                else -> {
                }
            }
        }
    }

    /**
     * Album and playlist ids default to -1 and are dropped when absent. A selection is read as a
     * parcelable first; if that is missing, its id is read with default 0 and passed on unchanged,
     * so the id-based path can receive 0.
     */
    private val playCollectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_PLAY_ALBUM" -> {
                    val albumId = intent.getIntExtra("EXTRA_PLAY_ALBUM_ID", -1)
                    if (albumId != -1) playAlbum(albumId)
                }
                "ACTION_PLAY_SELECTION" -> {
                    val selection = intent.getParcelableExtra<Selection>("EXTRA_PLAY_SELECTION")
                    if (selection != null) {
                        playSelection(selection)
                    } else {
                        val selectionId = intent.getIntExtra("EXTRA_PLAY_SELECTION_ID", 0)
                        playSelection(selectionId)
                    }
                }
                "ACTION_PLAY_PLAYLIST" -> {
                    val playlistId = intent.getIntExtra("EXTRA_PLAY_PLAYLIST_ID", -1)
                    if (playlistId != -1) playPlaylist(playlistId)
                }
                else -> {
                }
            }
        }
    }

    private val beeline4gBonusReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            _startActivity.value = ActivityToShow.BONUS

        }
    }

    /**
     * Read once when the view model is built, so later remote config changes do not reach this
     * instance.
     */
    private val _versionSupport: String? = RemoteConfig.supportVersion
    val updateAppLiveData = SingleLiveEvent<NeedUpdateLevel>()


    init {
        // формат поддерживаемых версий: "минимальная-последняя"
        if (!_versionSupport.isNullOrEmpty()
        ) {
            // Only the part of the version name before the first dash is compared. With support
            // "2.3-2.5": app 2.3 compares equal to 2.3, giving THREE_LEVEL; app 2.4 is above 2.3
            // but below 2.5, giving TWO_LEVEL; app 2.5 or higher posts nothing. Without a dash,
            // both bounds are the whole string.
            val appVersion = BuildConfig.VERSION_NAME.substringBefore("-")
            if (compareVersions(appVersion, _versionSupport.substringBefore("-")) <= 0) {
                updateAppLiveData.value = NeedUpdateLevel.THREE_LEVEL_ALERT
            } else if (compareVersions(appVersion, _versionSupport.substringAfter("-")) < 0) {
                updateAppLiveData.value = NeedUpdateLevel.TWO_LEVEL_ALERT
            }

        }

        // Onboarding takes precedence; NONE is still posted so observers receive an explicit
        // value.
        if (!prefs.onboardingPassed) {
            _startActivity.value = ActivityToShow.ONBOARDING
        } else {
            _startActivity.value = ActivityToShow.NONE
        }
        _currentScreen.value = Screen.CATALOG
        // Registering only when data is missing means the one-shot check runs after the first
        // update finishes.
        if (!checkData()) {
            bm.registerReceiver(receiverDataUpdate, IntentFilter("ACTION_UPDATER_SW_NEW_END"))
        }
        // регистрирую receiver для выполнения действия если пришел broadcast
        var intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_SHOW_AUTH")
        intentFilter.addAction("ACTION_TRY_HE_AUTH")
        intentFilter.addAction("ACTION_SHOW_SUBPAUSED")
        intentFilter.addAction("ACTION_SHOW_SUBSTOPPED")
        bm.registerReceiver(authReceiver, intentFilter)

        intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_SHOW_SELECT_GENRES")
        intentFilter.addAction("ACTION_SHOW_SEARCH_MORE")
        intentFilter.addAction("ACTION_SEARCH_ON_BACK_PRESSED")
        bm.registerReceiver(receiverShowFragment, intentFilter)

        // регистрируем ресивер для старта фонового воспроизведения
        intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_PLAY_ALBUM")
        intentFilter.addAction("ACTION_PLAY_SELECTION")
        intentFilter.addAction("ACTION_PLAY_PLAYLIST")
        bm.registerReceiver(playCollectionReceiver, intentFilter)

        // Identity comparison against the company enum constant; the bonus receiver is registered
        // only in builds with that constant.
        if (BuildConfig.COMPANY === CompanyName.BEELINE) {
            // регистрируем ресивер для показа информации об 4g бонусе
            intentFilter = IntentFilter()
            intentFilter.addAction("ACTION_SHOW_4G_BONUS")
            bm.registerReceiver(beeline4gBonusReceiver, intentFilter)
        }

    }

    /**
     * Compares dotted versions numerically part by part, padding the shorter one with zeros and
     * treating non-numeric parts as 0. Example: "1.10" against "1.9.0" has equal first parts, then
     * 10 beats 9 and a positive value is returned; "1.0" against "1" returns 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Releases the receivers held by the broadcast manager so it stops referencing this view model
     * once it is cleared.
     */
    override fun onCleared() {
        bm.unregisterReceiver(receiverDataUpdate)
        bm.unregisterReceiver(authReceiver)
        bm.unregisterReceiver(receiverShowFragment)
        bm.unregisterReceiver(playCollectionReceiver)
        bm.unregisterReceiver(beeline4gBonusReceiver)
    }

    /**
     * Starts, in order, auto-auth and status, the data update, track sync, likes and playlists
     * sync, local statistics sending and traffic statistics, all through their static entry
     * points.
     */
    fun resume() {
        AutoAuthAndStatusService.run()

        // проверяем обновление данных и запускаем синхронизацию
        DataUpdaterService.startUpdate(getApplication())
        SyncService.startSync(getApplication())
        LikesAndPlaylistsSyncService.startSync(getApplication())

        // отправляем локальную статистику
        StatSenderService.run()
        //обработка трафиковой статистики для Android  >= 24
        sendTrafficStats()
    }

    private fun sendTrafficStats() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // проверяем, передавать данные или нет
            TrafficStatsCollector.checkAndSendTrafficStats()
        }
    }

    /**
     * Album, id-based selection and playlist playback hand off to closure objects run in the main
     * scope; each call returns the launched Job.
     */
    private fun playAlbum(albumId: Int) = uiScope.launch(block = VmActivityMainPlayAlbumClosure(this, albumId))

    private fun playSelection(selectionId: Int) = uiScope.launch(block = VmActivityMainPlaySelectionClosure(this, selectionId))

    /**
     * Plays from the first track only when the selection has a non-empty track list; a null
     * selection or an empty list does nothing.
     */
    internal fun playSelection(selection: Selection?) = uiScope.launch {
        if (selection != null) {
            if (selection.tracks?.isNotEmpty() == true)
                playerHelper.playSelection(selection, selection.tracks, 0)
        }
    }

    private fun playPlaylist(playlistId: Int) = uiScope.launch(block = VmActivityMainPlayPlaylistClosure(this, playlistId))

    /**
     * Sets the screen to null so observers see no screen. The next onNavigation call sets a real
     * screen, because null is not NO_INTERNET.
     */
    fun clearCurrentScreen() {
        _currentScreen.value = null
    }

    /**
     * Reports the opened push message id to the API on the IO scope, keeping the network call off
     * the main thread.
     */
    fun notificationOpened(pushId: String) = ioScope.launch { API.openMsg(pushId) }

}
