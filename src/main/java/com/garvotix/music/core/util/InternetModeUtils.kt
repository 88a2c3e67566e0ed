/*
 * Gates network-dependent actions. Each public check first tests NetworkUtils.isConnected and then
 * Prefs.isOffline(). It shows a notice for the first condition that applies and returns true, or
 * returns false without showing anything. Because connectivity is checked first, a device that is
 * both disconnected and in offline mode only gets the no-internet message. Toasts go through
 * showToast, which moves to the main thread when needed, and the offline-mode dialog offers
 * navigation through nav.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.os.Looper
import android.widget.Toast
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InternetModeUtils(
    val context: Context,
    val prefs: Prefs,
    val networkUtils: NetworkUtils,
    private val nav: Navigation
) {

    /**
     * Main-dispatcher scope, used only to post toasts that are requested from background threads.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    fun showInternetModeToastIfNeed(): Boolean {
        when {
            !networkUtils.isConnected -> {
                showToast(arrayListOf(context.getString(R.string.label_no_internet)), Toast.LENGTH_SHORT)
                return true
            }
            prefs.isOffline() -> {
                showToast(arrayListOf(context.getString(R.string.label_offline_mode)), Toast.LENGTH_SHORT)
                return true
            }
            else -> return false
        }
    }

    /**
     * Same checks, but offline mode opens a dialog pointing to My Music instead of showing a
     * toast. Strings and the dialog use the caller's con rather than the stored context.
     */
    fun showGoToMyMusicDialogIfNeed(con: Context): Boolean {
        when {
            !networkUtils.isConnected -> {
                showToast(arrayListOf(con.getString(R.string.label_no_internet)), Toast.LENGTH_SHORT)
                return true
            }
            prefs.isOffline() -> {
                showDialogGoToMyMusic(con)
                return true
            }
            else -> return false
        }
    }

    /**
     * For both cases, appends label_only_downloaded_available as a second line and shows the toast
     * with LENGTH_LONG.
     */
    fun showInternetModeToastForPlayableIfNeed(): Boolean {
        when {
            !networkUtils.isConnected -> {
                val list = ArrayList<String>()
                list.add(context.getString(R.string.label_no_internet))
                list.add(context.getString(R.string.label_only_downloaded_available))
                showToast(list, Toast.LENGTH_LONG)
                return true
            }
            prefs.isOffline() -> {
                val list = ArrayList<String>()
                list.add(context.getString(R.string.label_offline_mode))
                list.add(context.getString(R.string.label_only_downloaded_available))
                showToast(list, Toast.LENGTH_LONG)
                return true
            }
            else -> return false
        }
    }

    private fun showToast(strings: ArrayList<String>, duration: Int) {
        // On the main thread the toast is shown at once; otherwise it is launched on uiScope, so
        // showCustomToastWithPadding always runs on Main.
        if (Looper.myLooper() == Looper.getMainLooper())
            context.showCustomToastWithPadding(strings, duration)
        else
            uiScope.launch {
                context.showCustomToastWithPadding(strings, duration)
            }
    }

    private fun showDialogGoToMyMusic(con: Context) {
        val mes = con.getString(R.string.offline_mode_alert_description)
        val pos = con.getString(R.string.nav_my_music)
        val neg = con.getString(R.string.not_now)
        showDialogBigSmallVerticalButtons(
            con,
            title = null,
            text = mes,
            bigButtonText = pos,
            smallButtonText = neg,
            onBigButtonClickListener = { nav.showMyMusic() },
            onSmallButtonClickListener = {}
        )
    }
}
