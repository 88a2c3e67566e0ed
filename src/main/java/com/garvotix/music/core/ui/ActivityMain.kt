/*
 * Hosts the main screen: a fragment container for the three tabs and their detail screens, a
 * no-internet view, a subscription banner, the player view and bottom-sheet menus. View models
 * choose the tab, menu or activity through LiveData, and the activity reacts. Detail screens
 * arrive as local broadcasts that are received only between onResume and onPause. Notification
 * intents wait in startIntent until onResume, after the receiver is registered. The shown screen
 * is saved across recreation so a restored tab is not replaced.
 */
package com.garvotix.music.core.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.R
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.bonus.ui.ActivityBonus
import com.garvotix.music.catalog.ui.FragmentCatalog
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.AppUpdater
import com.garvotix.music.core.util.Locale
import com.garvotix.music.core.holder.PlaylistInMenuLargeHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ToastUtils
import com.garvotix.music.core.util.showDialogNeutralCustom
import com.garvotix.music.core.util.showDialogYesNoCustom
import com.garvotix.music.core.vm.VmActivityMain
import com.garvotix.music.core.vm.VmActivityMainAddToPlaylistMenu
import com.garvotix.music.core.vm.VmActivityMainAlbumMenu
import com.garvotix.music.core.vm.VmActivityMainPeopleMenu
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmActivityMainPlaylistMenu
import com.garvotix.music.core.vm.VmActivityMainSelectionMenu
import com.garvotix.music.core.vm.VmActivityMainSubStatus
import com.garvotix.music.core.vm.VmActivityMainTrackMenu
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.mymusic.ui.FragmentMyMusic
import com.garvotix.music.onboarding.ui.ActivityOnboarding
import com.garvotix.music.people.ui.FragmentPeople
import com.garvotix.music.people.ui.FragmentPeopleSelections
import com.garvotix.music.people.ui.FragmentPeopleTracks
import com.garvotix.music.playlist.ui.FragmentPlaylist
import com.garvotix.music.selection.ui.FragmentSelection
import com.garvotix.music.mymusic.ui.FragmentMyMusicMore
import com.garvotix.music.recommendations.ui.FragmentRecommendationsMore
import com.garvotix.music.profile.ui.FragmentFeedback
import com.garvotix.music.profile.settings.ui.FragmentExtraSettings
import com.garvotix.music.profile.ui.FragmentAbout
import com.garvotix.music.profile.ui.FragmentSubscriptionManagement
import com.garvotix.music.profile.ui.FragmentUserProfile
import com.garvotix.music.recommendations.ui.ActivitySelectGenres
import com.garvotix.music.recommendations.ui.FragmentRecommendations
import com.garvotix.music.search.ui.FragmentSearchMore
import com.garvotix.music.search.ui.FragmentSuggest
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.install.model.AppUpdateType
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class ActivityMain : ActivityAppCompatBase() {

    companion object {
        /**
         * Actions put on intents that open this activity from a push, a headset plug-in or the
         * player notification; handleStartIntent branches on them.
         */
        const val ACTION_START_FROM_FIREBASE_NOTIFICATION = "ACTION_START_FROM_FIREBASE_NOTIFICATION"
        const val ACTION_START_FROM_HEADSET_NOTIFICATION = "ACTION_START_FROM_HEADSET_NOTIFICATION"
        const val ACTION_START_FROM_PLAYER_NOTIFICATION = "ACTION_START_FROM_PLAYER_NOTIFICATION"
        /**
         * Boolean extra that, with the player notification action, asks for the full-size player.
         */
        const val EXTRA_SHOW_PLAYER_LARGE = "EXTRA_SHOW_PLAYER_LARGE"

        /** FCM puts the message id under this key when a push is opened from the system tray. */
        const val EXTRA_PUSH_ID = "google.message_id"

        /**
         * The single bottom sheet is added under this tag, so hideBottomMenu can find and dismiss
         * it.
         */
        private const val TAG_BOTTOM_MENU = "BottomMenuFragment"
        /**
         * Bundle key for shownScreen across recreation.
         */
        private const val KEY_SHOWN_SCREEN = "KEY_SHOWN_SCREEN"
    }

    /**
     * Koin view models are tied to this activity through the ViewModel store, so they outlive a
     * configuration change while the views are rebuilt.
     */
    private val vm: VmActivityMain by viewModel()
    internal val vmPlayer: VmActivityMainPlayer by viewModel()
    private val vmTrackMenu: VmActivityMainTrackMenu by viewModel()
    private val vmAlbumMenu: VmActivityMainAlbumMenu by viewModel()
    private val vmSelectionMenu: VmActivityMainSelectionMenu by viewModel()
    private val vmPeopleMenu: VmActivityMainPeopleMenu by viewModel()
    private val vmPlaylistMenu: VmActivityMainPlaylistMenu by viewModel()
    private val vmAddToPlaylistMenu: VmActivityMainAddToPlaylistMenu by viewModel()
    private val vmSubStatus: VmActivityMainSubStatus by viewModel()
    private val vmNoInternet: VmNoInternet by viewModel()

    private val prefs: Prefs by inject()
    private val bm: LocalBroadcastManager by inject()
    private val nav: Navigation by inject()

    /** The screen that the fragment container (or the no-internet view) shows now. */
    private var shownScreen: VmActivityMain.Screen? = null

    /** The intent that started (or was delivered to) the activity, handled once the receivers are up. */
    private var startIntent: Intent? = null

    private val theme: Int
    init {
        // The theme is picked once at construction: "light" gives the light style, and any other
        // value, null included, gives the dark one.
        theme = if (prefs.theme == "light") {
            R.style.AppTheme_Light
        } else {
            R.style.AppTheme_Dark
        }
    }

    /**
     * These getters look the view up on every access, so they work only after setContentView.
     */
    private val bottomNavigation: BottomNavigationView
        get() = findViewById(R.id.navigation)

    private val playerView: ViewPlayerNew
        get() = findViewById(R.id.player_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(theme)
        setContentView(R.layout.activity_main)

        setupBottomNavigation()
        setupNoInternetScreen()
        setupSubStatus()
        setupMenus()
        setupPlayer()

        // Null screens are ignored; every other screen goes through setScreen.
        vm.currentScreen.observe(this, Observer { screen ->
            if (screen != null) setScreen(screen)
        })

        // Each requested activity is started on top of this one, and other values start nothing.
        vm.startActivity.observe(this, Observer { activityToShow ->
            when (activityToShow) {
                VmActivityMain.ActivityToShow.AUTH ->
                    startActivity(Intent(this, ActivityAuth::class.java))
                VmActivityMain.ActivityToShow.SELECT_GENRES ->
                    startActivity(Intent(this, ActivitySelectGenres::class.java))
                VmActivityMain.ActivityToShow.ONBOARDING ->
                    startActivity(Intent(this, ActivityOnboarding::class.java))
                VmActivityMain.ActivityToShow.BONUS ->
                    startActivity(Intent(this, ActivityBonus::class.java))
                else -> { }
            }
        })

        vm.searchOnBackPressed.observe(this, Observer {
            // The search was closed: the bottom navigation shows the tab that was open before it
            bottomNavigation.menu.findItem(vm.navigationItemIdBeforeSearch)?.isChecked = true
        })

        vm.updateAppLiveData.observe(this, Observer { level ->
            when (level) {
                // Level two offers a flexible Play update that leaves the app usable; level three
                // asks for an immediate one. Other levels do nothing.
                VmActivityMain.NeedUpdateLevel.TWO_LEVEL_ALERT ->
                    AppUpdater.checkUpdate(true, this, AppUpdateType.FLEXIBLE)
                VmActivityMain.NeedUpdateLevel.THREE_LEVEL_ALERT ->
                    AppUpdater.checkUpdate(false, this, AppUpdateType.IMMEDIATE)
                else -> { }
            }
        })

        // A first launch keeps its intent for onResume. A recreation does not replay it; instead
        // it restores which screen the container already holds, so showTab does not rebuild it.
        if (savedInstanceState == null) {
            startIntent = intent
        } else {
            shownScreen = savedInstanceState.getSerializable(KEY_SHOWN_SCREEN) as VmActivityMain.Screen?
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_SHOWN_SCREEN, shownScreen)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, and the new intent waits for the following onResume
        // like the first one.
        setIntent(intent)
        startIntent = intent
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered before the start intent is handled, so Navigation calls made
        // while handling it reach this activity.
        subscribe()
        vm.resume()
        vmNoInternet.resume()
        startIntent?.let { handleStartIntent(it) }
        // Cleared so a later resume does not handle the same intent again.
        startIntent = null
    }

    override fun onPause() {
        super.onPause()
        // While paused, navigation broadcasts have no receiver and are dropped.
        unsubscribe()
    }

    override fun onBackPressed() {
        // Back goes to the player view first, then to a visible web view with its own history, and
        // only then to the fragment back stack.
        if (playerView.visibility == View.VISIBLE && playerView.handleBackButton()) {
            return
        }
        // The web view is found by its class name, which is the tag showFragment gives every
        // detail screen.
        val webView = supportFragmentManager.findFragmentByTag(FragmentWebView::class.java.name) as FragmentWebView?
        if (webView != null && webView.isVisible && webView.wentBack()) {
            return
        }
        super.onBackPressed()
    }

    // Tabs

    private fun setupBottomNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            // The search item opens the search over the open tab, which stays selected
            if (item.itemId == R.id.nav_search) nav.showSearch()
            // Items without a tab, such as search, return false, so the bar's selection does not
            // move.
            val screen = screenForItem(item.itemId) ?: return@setOnNavigationItemSelectedListener false
            // The view model's Boolean answer decides whether the item becomes selected.
            vm.onNavigation(screen)
        }
        bottomNavigation.setOnNavigationItemReselectedListener {
            // A second press on the open tab goes back to the tab's root
            clearBackStack()
        }
    }

    /**
     * Maps bar items to tab screens and back. Search, no-internet and splash have no matching
     * item, so both directions return null for them.
     */
    private fun screenForItem(itemId: Int): VmActivityMain.Screen? = when (itemId) {
        R.id.nav_catalog -> VmActivityMain.Screen.CATALOG
        R.id.nav_recommendations -> VmActivityMain.Screen.RECOMMENDATIONS
        R.id.nav_my_music -> VmActivityMain.Screen.MY_MUSIC
        else -> null
    }

    private fun itemForScreen(screen: VmActivityMain.Screen): Int? = when (screen) {
        VmActivityMain.Screen.CATALOG -> R.id.nav_catalog
        VmActivityMain.Screen.RECOMMENDATIONS -> R.id.nav_recommendations
        VmActivityMain.Screen.MY_MUSIC -> R.id.nav_my_music
        else -> null
    }

    private fun setScreen(screen: VmActivityMain.Screen) {
        when (screen) {
            VmActivityMain.Screen.CATALOG -> showTab(screen) { FragmentCatalog.newInstance() }
            VmActivityMain.Screen.RECOMMENDATIONS -> showTab(screen) { FragmentRecommendations.newInstance() }
            VmActivityMain.Screen.MY_MUSIC -> showTab(screen) { FragmentMyMusic.newInstance() }
            VmActivityMain.Screen.NO_INTERNET -> showNoInternetScreen()
            // The splash screen leaves the container as it is.
            VmActivityMain.Screen.SPLASH -> { }
        }
    }

    private fun showTab(screen: VmActivityMain.Screen, create: () -> Fragment) {
        // Every tab switch hides the no-internet view and shows the container again.
        findViewById<ViewLoadError>(R.id.no_internet).hide()
        findViewById<FrameLayout>(R.id.fragment_container).visibility = View.VISIBLE
        // The item is checked even when the view model, not a tap, chose the tab.
        itemForScreen(screen)?.let { bottomNavigation.menu.findItem(it)?.isChecked = true }

        // The tab is already there (e.g. restored with its detail screens after a recreation)
        if (shownScreen == screen) return

        shownScreen = screen
        // The old tab's detail screens are dropped before its root is replaced.
        clearBackStack()
        // The fragment is tagged with the screen name. commitAllowingStateLoss lets a
        // LiveData-driven switch after onSaveInstanceState go through instead of throwing.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, create(), screen.name)
                .commitAllowingStateLoss()
    }

    private fun clearBackStack() {
        // Skipped once state is saved, because popBackStackImmediate throws then; the back stack
        // then stays as it is.
        if (supportFragmentManager.backStackEntryCount > 0 && !supportFragmentManager.isStateSaved) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, down to the tab's root.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /** A detail screen over the current tab; back returns to the tab. */
    private fun showFragment(fragment: Fragment) {
        // Tagged with its class name and added to the back stack, so back removes it and brings
        // back the fragment it replaced.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.javaClass.name)
                .addToBackStack(null)
                .commitAllowingStateLoss()
    }

    // No internet

    private fun setupNoInternetScreen() {
        val noInternet = findViewById<ViewLoadError>(R.id.no_internet)
        // Retry restarts the data update and asks for the tab that is selected in the bar.
        noInternet.setRetryClickListener {
            DataUpdaterService.startUpdate(this)
            vm.onNavigation(selectedScreen())
        }

        vmNoInternet.internetMode.observe(this, Observer { mode ->
            noInternet.refresh(mode)
            // The view always shows the new mode; navigation changes only in the two cases below.
            when {
                // Nothing cached and no network: the tabs would stay empty
                mode == VmNoInternet.ConnectionMode.NO_INTERNET && !hasCachedData() ->
                    vm.onNavigation(VmActivityMain.Screen.NO_INTERNET)
                // Back online: load the data and return to the tab
                mode == VmNoInternet.ConnectionMode.CONNECTED
                        && vm.currentScreen.value == VmActivityMain.Screen.NO_INTERNET -> {
                    // Going online restarts the data update before the tab is shown again.
                    DataUpdaterService.startUpdate(this)
                    vm.onNavigation(selectedScreen())
                }
                else -> { }
            }
        })
    }

    private fun showNoInternetScreen() {
        // Setting NO_INTERNET here makes the next showTab rebuild its tab, because the container's
        // fragment is removed below.
        shownScreen = VmActivityMain.Screen.NO_INTERNET
        // The back stack is cleared first, so no detail screen comes back under the no-internet
        // view.
        clearBackStack()
        supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        findViewById<FrameLayout>(R.id.fragment_container).visibility = View.GONE
        val noInternet = findViewById<ViewLoadError>(R.id.no_internet)
        // The view shows the current mode, when one is known, before it appears.
        vmNoInternet.internetMode.value?.let { noInternet.refresh(it) }
        noInternet.show()
    }

    /**
     * Falls back to the catalogue when the selected item is not a tab.
     */
    private fun selectedScreen(): VmActivityMain.Screen =
            screenForItem(bottomNavigation.selectedItemId) ?: VmActivityMain.Screen.CATALOG

    /**
     * Cached data counts as present when the local database returns a positive count for
     * "sw_order".
     */
    private fun hasCachedData(): Boolean = DB.instance().countOrder("sw_order") > 0

    // Subscription paused or stopped

    private fun setupSubStatus() {
        val subStopped = findViewById<ViewSubStopped>(R.id.sub_stopped)
        // The banner's two buttons only report to vmSubStatus, which decides what follows.
        subStopped.buttonClicked = { vmSubStatus.checkClick() }
        subStopped.closeClicked = { vmSubStatus.closeClick() }

        // PAUSED and STOPPED show the banner in the matching style; any other value, null
        // included, hides it.
        vmSubStatus.showSubPaused.observe(this, Observer { state ->
            when (state) {
                VmActivityMainSubStatus.SubStateScreen.PAUSED -> {
                    subStopped.setType(ViewSubStopped.Type.PAUSED)
                    subStopped.visibility = View.VISIBLE
                }
                VmActivityMainSubStatus.SubStateScreen.STOPPED -> {
                    subStopped.setType(ViewSubStopped.Type.STOPPED)
                    subStopped.visibility = View.VISIBLE
                }
                else -> subStopped.visibility = View.GONE
            }
        })
    }

    // Context menus (bottom sheets)

    private fun setupMenus() {
        // A null or UNKNOWN parent type hides the menu; any other type opens a track sheet set up
        // for that parent.
        vmTrackMenu.showTrackMenu.observe(this, Observer { parentType ->
            if (parentType != null && parentType != TrackHolderParentType.UNKNOWN) {
                showBottomMenu(BottomMenuFragment.newInstance(BottomMenuFragment.Item.TRACK).apply {
                    setTrackParentType(parentType)
                })
            } else {
                hideBottomMenu()
            }
        })
        // Only true shows a sheet, so null or false dismisses whichever sheet is open.
        vmAlbumMenu.showAlbumMenu.observe(this, Observer { show ->
            if (show == true) showBottomMenu(BottomMenuFragment.newInstance(BottomMenuFragment.Item.ALBUM))
            else hideBottomMenu()
        })
        vmSelectionMenu.showSelectionMenu.observe(this, Observer { show ->
            if (show == true) showBottomMenu(BottomMenuFragment.newInstance(BottomMenuFragment.Item.SELECTION))
            else hideBottomMenu()
        })
        // HIDE_MENU and null dismiss the sheet; any other type opens an artist sheet of that type.
        vmPeopleMenu.showPeopleMenu.observe(this, Observer { menuType ->
            if (menuType != null && menuType != VmActivityMainPeopleMenu.PeopleMenuType.HIDE_MENU) {
                showBottomMenu(BottomMenuFragment.newInstance(BottomMenuFragment.Item.PEOPLE).apply {
                    setPeopleMenuType(menuType)
                })
            } else {
                hideBottomMenu()
            }
        })
        vmPlayer.showPlayerMenu.observe(this, Observer { show ->
            if (show == true) showBottomMenu(BottomMenuFragment.newInstance(BottomMenuFragment.Item.PLAYER))
            else hideBottomMenu()
        })
        vmPlaylistMenu.showPlaylistMenu.observe(this, Observer { show ->
            if (show == true) showBottomMenu(BottomMenuFragment.newInstance(BottomMenuFragment.Item.PLAYLIST))
            else hideBottomMenu()
        })
        // Only true opens the dialog; false and null leave an open dialog alone.
        vmAddToPlaylistMenu.showAddToPlaylistMenu.observe(this, Observer { show ->
            if (show == true) showAddToPlaylistDialog()
        })
        vmAddToPlaylistMenu.addTrackToPlaylistResult.observe(this, Observer { result ->
            val text = when (result) {
                // Three codes have their own message, and every other result reads as not added.
                ApiResultCode.SUCCESS -> R.string.track_added_to_playlist
                ApiResultCode.PLAYLIST_NAME_NOT_SPECIFIED -> R.string.playlist_name_not_specified
                ApiResultCode.PLAYLIST_ALREADY_EXISTS -> R.string.playlist_already_exists
                else -> R.string.track_not_added_to_playlist
            }
            // The toast is styled to match the current theme.
            ToastUtils.showToastBasedOnTheme(this, arrayListOf(getString(text)), Toast.LENGTH_SHORT)
        })
    }

    /** Add to playlist: the user's playlists to pick from, or a new playlist's name. */
    private fun showAddToPlaylistDialog() {
        val input = EditText(this).apply {
            setSingleLine(true)
            hint = getString(R.string.new_playlist_name)
        }
        // The name field sits above the playlist rows, and the whole list sits in a scroll view so
        // that long lists fit.
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(input)
        // The dialog is built before the rows, so each row's click can dismiss it.
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.bottom_menu_addtoplaylist)
                .setView(ScrollView(this).apply { addView(list) })
                .setNegativeButton(R.string.button_to_cancel) { _, _ -> vmAddToPlaylistMenu.cancelMenuClick() }
                .setPositiveButton(R.string.button_to_save) { _, _ ->
                    vmAddToPlaylistMenu.addToNewPlaylist(input.text.toString())
                }
                .create()
        // Playlist covers are 64 dp squares, converted to pixels for the rows.
        val size = Dimens.dpToPx(this, 64)
        for (info in vmAddToPlaylistMenu.getPlaylistInfoList()) {
            // Picking a row adds the track to that playlist and closes the dialog; Save instead
            // passes the typed name to addToNewPlaylist, even when it is empty.
            val holder = PlaylistInMenuLargeHolder(list, size, size) { playlist ->
                vmAddToPlaylistMenu.addTrackToPlaylist(playlist)
                dialog.dismiss()
            }
            holder.setPlaylist(info.playlist, info.tracks)
            list.addView(holder.itemView)
        }
        dialog.show()
    }

    private fun showBottomMenu(menu: BottomMenuFragment) {
        // After onSaveInstanceState, showing a DialogFragment would throw, so the request is
        // dropped.
        if (supportFragmentManager.isStateSaved) return
        // Only one sheet is kept: the sheet already under the tag is dismissed first.
        hideBottomMenu()
        menu.show(supportFragmentManager, TAG_BOTTOM_MENU)
    }

    /**
     * dismissAllowingStateLoss dismisses even after the state has been saved.
     */
    private fun hideBottomMenu() {
        (supportFragmentManager.findFragmentByTag(TAG_BOTTOM_MENU) as BottomMenuFragment?)
                ?.dismissAllowingStateLoss()
    }

    // Player: the view's controls go to vmPlayer, its LiveData to the view

    private fun setupPlayer() {
        playerView.menuClicked = { vmPlayer.showMenuClick() }
        playerView.backClicked = { vmPlayer.backClick() }
        playerView.forwardClicked = { vmPlayer.forwardClick() }
        // The flag tells the view model whether the press came from the small player.
        playerView.playPauseClicked = { isSmallPlayer -> vmPlayer.playOrPauseClick(isSmallPlayer) }
        playerView.seekListener = { percent -> vmPlayer.seek(percent) }
        playerView.trackClicked = { track -> vmPlayer.trackClick(track) }
        playerView.stationClicked = { station -> vmPlayer.stationClick(station) }
        // Passes the tapped position and the view's state on to PlayerController.toPosition.
        playerView.positionClicked = { pos, state -> vmPlayer.positionClick(pos, state) }
        playerView.repeatClicked = { vmPlayer.repeatClick() }
        playerView.shuffleClicked = { vmPlayer.shuffleClick() }
        playerView.downloadClicked = { vmPlayer.removeOrDownloadClick() }
        playerView.likeClicked = { vmPlayer.likeClick() }
        playerView.showLyricsClicked = { vmPlayer.showLyricsClick() }
        playerView.downloadAllClicked = { vmPlayer.downloadAllClick() }
        // the bottom navigation slides away as the player opens
        playerView.hideNavigationCallback = { progress -> bottomNavigation.translationY = bottomNavigation.height * progress }

        // Both the queue and the current playable are needed, and the playable must be in the
        // list; otherwise the queue is not redrawn and keeps its last content.
        val showQueue = Observer<Any> {
            val list = vmPlayer.currentPlaylist.value
            val playable = vmPlayer.currentPlayable.value
            if (list != null && playable != null && list.contains(playable)) playerView.updateData(list, playable)
        }
        vmPlayer.currentPlaylist.observe(this, showQueue)
        vmPlayer.currentPlaylistInfo.observe(this, Observer { it?.let { info -> playerView.updatePlaylistInfo(info) } })
        vmPlayer.playingState.observe(this, Observer { it?.let { state -> playerView.setIsPlaying(state) } })
        vmPlayer.currentProgress.observe(this, Observer { it?.let { progress -> playerView.setProgress(progress) } })
        vmPlayer.currentShuffleMode.observe(this, Observer { it?.let { mode -> playerView.setShuffleMode(mode) } })
        vmPlayer.currentRepeatMode.observe(this, Observer { it?.let { mode -> playerView.setRepeatMode(mode) } })
        vmPlayer.updateLyrics.observe(this, Observer { playerView.updateLyrics(it) })
        // The player shows a label for no internet or offline mode, and no label otherwise.
        vmNoInternet.internetMode.observe(this, Observer { mode ->
            playerView.setOfflineMode(when (mode) {
                VmNoInternet.ConnectionMode.NO_INTERNET -> getString(R.string.label_no_internet)
                VmNoInternet.ConnectionMode.OFFLINE_MODE -> getString(R.string.label_offline_mode)
                else -> null
            })
        })

        vmPlayer.updateLike.observe(this, ActivityMainOnCreateClosure25(this))
        // The player view exists only while something is current; null hides it.
        vmPlayer.currentPlayable.observe(this, Observer { playable ->
            playerView.visibility = if (playable != null) View.VISIBLE else View.GONE
            // The queue is redrawn with the new current item.
            showQueue.onChanged(playable)
            // Setting updateLike to true triggers its observer for the new playable.
            vmPlayer.updateLike.value = true
        })
        vmPlayer.showAlertDialog.observe(this, Observer { track ->
            if (track != null) showLikeToDownloadDialog(track)
        })
    }

    /**
     * Asked once, after the first like: should liked tracks be downloaded from now on.
     * The answer can be changed later in the extra settings.
     */
    fun showLikeToDownloadDialog(track: Track? = null) {
        // The flag is saved before the dialog shows, so the question is asked once, even when the
        // dialog is closed without an answer.
        if (prefs.alertAfterLikeClickWasShown) return
        prefs.alertAfterLikeClickWasShown = true

        showDialogYesNoCustom(
                this,
                getString(R.string.like_to_download_title),
                getString(R.string.like_to_download_text),
                getString(R.string.yes),
                getString(R.string.no),
                prefs.theme,
                {
                    prefs.needDownloadLikedTracks = true
                    // Yes also downloads the track that was just liked, when one was passed.
                    track?.let { vmPlayer.downloadClick(it) }
                    showDialogNeutralCustom(
                            this,
                            null,
                            getString(R.string.like_to_download_on),
                            getString(R.string.button_done),
                            prefs.theme,
                            ActivityMainShowLikeToDownloadDialogClosure1x1
                    )
                },
                {
                    // No turns the setting off and then confirms the choice in a second dialog.
                    prefs.needDownloadLikedTracks = false
                    showDialogNeutralCustom(
                            this,
                            null,
                            getString(R.string.like_to_download_off),
                            getString(R.string.button_done),
                            prefs.theme,
                            ActivityMainShowLikeToDownloadDialogClosure2x1
                    )
                }
        )
    }

    // Intents from the notifications

    private fun handleStartIntent(intent: Intent) {
        when (intent.action) {
            ACTION_START_FROM_FIREBASE_NOTIFICATION -> {
                // The push id is reported only when present.
                intent.getStringExtra(EXTRA_PUSH_ID)?.let { vm.notificationOpened(it) }
                // A missing extra reads as 0, meaning absent. An album wins over a selection, and
                // a push with neither only brings the app forward.
                val selectionId = intent.getIntExtra(Navigation.EXTRA_SELECTION_ID, 0)
                val albumId = intent.getIntExtra(Navigation.EXTRA_ALBUM_ID, 0)
                val trackId = intent.getIntExtra(Navigation.EXTRA_TRACK_ID, 0)
                when {
                    albumId != 0 -> nav.showAlbum(albumId, trackId)
                    selectionId != 0 -> nav.showSelection(selectionId)
                }
            }
            ACTION_START_FROM_PLAYER_NOTIFICATION -> {
                // The full player opens only when the player view is visible, that is, when
                // something is current.
                if (intent.getBooleanExtra(EXTRA_SHOW_PLAYER_LARGE, false)
                        && playerView.visibility == View.VISIBLE) {
                    playerView.toLarge()
                }
            }
            ACTION_START_FROM_HEADSET_NOTIFICATION -> {
                // Headphones were plugged in: continue listening
                if (vmPlayer.currentPlayable.value != null
                        && vmPlayer.playingState.value == PlayerState.PAUSED) {
                    // Resumes only when something is loaded and paused, not when idle or already
                    // playing.
                    vmPlayer.playOrPauseClick(false)
                }
            }
            else -> { }
        }
    }

    // Navigation broadcasts

    private fun subscribe() {
        // Each action that navigationReceiver handles must be listed here, or its broadcast never
        // arrives.
        val intentFilter = IntentFilter().apply {
            addAction(Navigation.ACTION_SHOW_ALBUM)
            addAction(Navigation.ACTION_SHOW_PEOPLE_SELECTIONS)
            addAction(Navigation.ACTION_SHOW_SEARCH)
            addAction(Navigation.ACTION_SHOW_SEARCH_MORE)
            addAction(Navigation.ACTION_SHOW_MY_MUSIC)
            addAction(Navigation.ACTION_SHOW_SETTINGS)
            addAction(Navigation.ACTION_SHOW_EXTRA_SETTINGS)
            addAction(Navigation.ACTION_SHOW_SUBSCRIPTION_MANAGEMENT)
            addAction(Navigation.ACTION_SHOW_ABOUT_SERVICE)
            addAction(Navigation.ACTION_SHOW_SERVICE_RULES)
            addAction(Navigation.ACTION_SHOW_SELECTION)
            addAction(Navigation.ACTION_SHOW_PLAYLIST)
            addAction(Navigation.ACTION_SHOW_PEOPLE)
            addAction(Navigation.ACTION_SHOW_ARTIST_FROM_PLAYER)
            addAction(Navigation.ACTION_SHOW_PEOPLE_TRACKS)
            addAction(Navigation.ACTION_SHOW_MY_MUSIC_MORE)
            addAction(Navigation.ACTION_SHOW_RECOMMENDATIONS_MORE)
            addAction(Navigation.ACTION_SHOW_FEEDBACK)
        }
        bm.registerReceiver(navigationReceiver, intentFilter)
    }

    private fun unsubscribe() {
        bm.unregisterReceiver(navigationReceiver)
    }

    private val navigationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Navigation.ACTION_SHOW_ALBUM -> {
                    // A parcelled Album wins over a bare id, and trackId defaults to -1.
                    val album = intent.getParcelableExtra<Album>(Navigation.EXTRA_ALBUM)
                    val albumId = album?.id ?: intent.getIntExtra(Navigation.EXTRA_ALBUM_ID, 0)
                    val trackId = intent.getIntExtra(Navigation.EXTRA_TRACK_ID, -1)
                    when {
                        // A positive album id opens the album. With no album id, a positive track
                        // id such as 55 opens FragmentAlbum from track 55; with neither, nothing
                        // opens.
                        albumId > 0 -> showFragment(FragmentAlbum.newInstance(albumId, trackId))
                        trackId > 0 -> showFragment(FragmentAlbum.newInstanceFromTrackId(trackId))
                    }
                }
                Navigation.ACTION_SHOW_PEOPLE_SELECTIONS -> {
                    val selections = intent.getParcelableArrayListExtra<Selection>(Navigation.EXTRA_PEOPLE_SELECTIONS)
                    // A missing list becomes an empty one.
                    showFragment(FragmentPeopleSelections.newInstance(selections ?: arrayListOf()))
                }
                Navigation.ACTION_SHOW_SEARCH -> {
                    // Remembers the tab so the searchOnBackPressed observer can check it again
                    // when search closes.
                    vm.navigationItemIdBeforeSearch = bottomNavigation.selectedItemId
                    showFragment(FragmentSuggest.newInstance())
                }
                Navigation.ACTION_SHOW_SEARCH_MORE -> {
                    // A missing content type becomes DataType.UNDEFINED.
                    val contentType = intent.getSerializableExtra(Navigation.EXTRA_SEARCH_MORE_CONTENT_TYPE) as DataType?
                    showFragment(FragmentSearchMore.newInstance(contentType ?: DataType.UNDEFINED))
                }
                Navigation.ACTION_SHOW_MY_MUSIC -> {
                    // Setting selectedItemId goes through the item listener, so the switch takes
                    // the same path as a tap.
                    bottomNavigation.selectedItemId = R.id.nav_my_music
                }
                Navigation.ACTION_SHOW_SETTINGS -> {
                    showFragment(FragmentUserProfile.newInstance())
                }
                Navigation.ACTION_SHOW_EXTRA_SETTINGS -> {
                    showFragment(FragmentExtraSettings.newInstance())
                }
                Navigation.ACTION_SHOW_SUBSCRIPTION_MANAGEMENT -> {
                    showFragment(FragmentSubscriptionManagement.newInstance())
                }
                Navigation.ACTION_SHOW_ABOUT_SERVICE -> {
                    showFragment(FragmentAbout.newInstance())
                }
                Navigation.ACTION_SHOW_SERVICE_RULES -> {
                    // The terms page is HTML from the API host in the current language, and the
                    // partner map goes to the web view with it.
                    val url = FlavorConstants.getApiUrl() + "/?method=staticcontent&format=html&language=${Locale.getCurrentCode()}&slug=oferta_mobile"
                    val title = getString(R.string.subscription_terms)
                    showFragment(FragmentWebView.newInstance(url, title, FlavorConstants.partnerIdHashMap()))
                }
                Navigation.ACTION_SHOW_SELECTION -> {
                    val selection = intent.getParcelableExtra<Selection>(Navigation.EXTRA_SELECTION)
                    // A parcelled Selection wins over a bare id; an id of 0 or less opens nothing.
                    val selectionId = selection?.id ?: intent.getIntExtra(Navigation.EXTRA_SELECTION_ID, 0)
                    if (selectionId > 0) showFragment(FragmentSelection.newInstance(selectionId))
                }
                Navigation.ACTION_SHOW_PLAYLIST -> {
                    // A missing playlist opens nothing.
                    intent.getParcelableExtra<Playlist>(Navigation.EXTRA_PLAYLIST)?.let {
                        showFragment(FragmentPlaylist.newInstance(it))
                    }
                }
                Navigation.ACTION_SHOW_PEOPLE -> {
                    // A missing artist opens nothing.
                    intent.getParcelableExtra<People>(Navigation.EXTRA_PEOPLE)?.let {
                        showFragment(FragmentPeople.newInstance(it))
                    }
                }
                Navigation.ACTION_SHOW_ARTIST_FROM_PLAYER -> {
                    // A missing list ends the handler. A visible player collapses first, so the
                    // artist screen is not left under it.
                    val artists = intent.getParcelableArrayListExtra<People>(Navigation.EXTRA_ARTISTS_LIST) ?: return
                    if (playerView.visibility == View.VISIBLE) playerView.collapse()
                    // One artist opens directly; with more, a chooser lists their names, and the
                    // picked index selects the artist.
                    if (artists.size == 1) {
                        showFragment(FragmentPeople.newInstance(artists[0]))
                    } else {
                        // several artists: the user picks one
                        AlertDialog.Builder(this@ActivityMain)
                                .setItems(artists.map { it.name }.toTypedArray()) { _, which ->
                                    showFragment(FragmentPeople.newInstance(artists[which]))
                                }
                                .show()
                    }
                }
                Navigation.ACTION_SHOW_PEOPLE_TRACKS -> {
                    val tracks = intent.getParcelableArrayListExtra<Track>(Navigation.EXTRA_PEOPLE_TRACKS)
                    // A missing artist id reads as 0, and a missing track list as empty.
                    showFragment(FragmentPeopleTracks.newInstance(
                            intent.getIntExtra(Navigation.EXTRA_PEOPLE_ID, 0), tracks ?: arrayListOf()))
                }
                Navigation.ACTION_SHOW_MY_MUSIC_MORE -> {
                    showFragment(FragmentMyMusicMore())
                }
                Navigation.ACTION_SHOW_RECOMMENDATIONS_MORE -> {
                    showFragment(FragmentRecommendationsMore.newInstance())
                }
                Navigation.ACTION_SHOW_FEEDBACK -> {
                    showFragment(FragmentFeedback.newInstance())
                }
                else -> { }
            }
        }
    }
}
