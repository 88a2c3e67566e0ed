/*
 * Tracks which subscription-state screen the main activity should show (none, paused or stopped)
 * in a LiveData fed by three local broadcasts, and handles that screen's close and check buttons.
 * Two receivers set the state directly. The auth-change receiver acts only when its intent asks
 * for the notification, mapping Auth.getSubStatus() values 2 and 3 and ignoring any other value.
 * checkClick either wipes the local session for a stopped subscription, or refreshes the status
 * from the API and closes the screen when it then reads 1.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainSubStatus(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs
) : AndroidViewModel(app) {

    enum class SubStateScreen { NONE, PAUSED, STOPPED }

    /**
     * Starts as NONE in init. Only the receivers move it to PAUSED or STOPPED, and only
     * closeClick, also called from checkClick, returns it to NONE.
     */
    val showSubPaused = MutableLiveData<SubStateScreen>()

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var subPausedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showSubPaused.value = SubStateScreen.PAUSED
        }
    }

    private var subStoppedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showSubPaused.value = SubStateScreen.STOPPED
        }
    }

    private var authStateChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Without this extra, or with a status other than 2 or 3, the current screen state is
            // left unchanged.
            if (intent.getBooleanExtra("KEY_SHOW_SUBSTATUS_NOTIFICATION", false)) {
                when (Auth.getSubStatus()) {
                    2 -> showSubPaused.value = SubStateScreen.PAUSED
                    3 -> showSubPaused.value = SubStateScreen.STOPPED
                }
            }
        }
    }

    init {
        showSubPaused.value = SubStateScreen.NONE
        bm.registerReceiver(
                subPausedReceiver, IntentFilter().apply {
            addAction("ACTION_SHOW_SUBPAUSED")
        })
        bm.registerReceiver(
                subStoppedReceiver, IntentFilter().apply {
            addAction("ACTION_SHOW_SUBSTOPPED")
        })
        bm.registerReceiver(
                authStateChangedReceiver, IntentFilter().apply {
            addAction("MESSAGE_AUTH_STATE_CHANGED")
        })
    }

    override fun onCleared() {
        bm.unregisterReceiver(subPausedReceiver)
        bm.unregisterReceiver(subStoppedReceiver)
        bm.unregisterReceiver(authStateChangedReceiver)
    }

    fun closeClick() {
        showSubPaused.value = SubStateScreen.NONE
    }

    /**
     * Launched on the main scope so LiveData writes stay on the main thread, while the API call
     * below moves to the IO dispatcher.
     */
    fun checkClick(): Job = uiScope.launch {
        // For a stopped subscription, the session is cleared locally without calling the API. The
        // user is cleared, the token flag is reset, the database is emptied, the
        // collection-permission action runs and the screen closes.
        if (showSubPaused.value == SubStateScreen.STOPPED) {
            Auth.setUser(null, false)
            prefs.isGCMTokenSended = false
            DB.instance().clear()
            Auth.performActionForAllowCollection()
            closeClick()
            return@launch
        }

        // The fetched status is written into the stored user, if one exists. Any exception is
        // printed and swallowed, so the check below then reads the unchanged status.
        withContext(bgDispatcher) {
            try {
                API.getSubStatus().let { subStatus ->
                    Auth.getUser()?.let {
                        it.setSubscriptionStatus(subStatus)
                        Auth.setUser(it, false)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Any status other than 1 leaves the screen open.
        if (Auth.getSubStatus() == 1) {
            closeClick()
        }
    }
}
