/*
 * Backs the profile screen. It mirrors the sign-in state from a local broadcast into LiveData and
 * reads the user's subscription, prices and trial from Auth. To fetch or change the subscription,
 * it launches a coroutine on the Main dispatcher, calls the server on the IO dispatcher, stores
 * the returned status in Auth and raises subStatusNeedUpdate. The receiver is registered in init
 * and unregistered in onCleared, so it listens for the whole life of the instance. Language,
 * logout and navigation calls are passed on to Prefs, Auth, DB, DataUpdaterService and Navigation.
 */
package com.garvotix.music.profile.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.App
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus
import com.garvotix.music.core.data.legacy.entity.SubStatusType
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.RestringHelper
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentUserProfile(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val playerController: PlayerController
) : AndroidViewModel(app) {

    /**
     * Published by selectSubscription: IN_PROGRESS when a change starts and DONE once it ends,
     * whether or not the server accepted it.
     */
    enum class ChangeSubscriptionState { IN_PROGRESS, DONE }

    /**
     * Main dispatcher, so each coroutine can set LiveData values directly with .value once its
     * withContext block returns.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val bgDispatcher = Dispatchers.IO

    private val isAuthenticated = MutableLiveData<Boolean>()
    private val subStatusNeedUpdate = MutableLiveData<Boolean>()
    private val showCannotRenewSubscription = SingleLiveEvent<Boolean>()
    private val subscriptionChangeState = MutableLiveData<ChangeSubscriptionState>()

    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent is not read: Auth.isAuth() is asked again, so any broadcast with this
            // action refreshes the value.
            isAuthenticated.value = Auth.isAuth()
        }
    }

    init {
        isAuthenticated.value = Auth.isAuth()
        bm.registerReceiver(authReceiver, IntentFilter(Auth.MESSAGE_AUTH_STATE_CHANGED))
        // isAuthenticated gets its value first, so observers have a state even for a guest, who
        // makes no status request.
        if (Auth.isAuth()) getSubscriptionStatus(false)
    }

    override fun onCleared() {
        // Balances the registration in init; without it the broadcast manager would keep holding
        // this receiver after the view model is gone.
        bm.unregisterReceiver(authReceiver)
    }

    fun isAuthenticated(): LiveData<Boolean> = isAuthenticated

    fun getSubStatusNeedUpdate(): LiveData<Boolean> = subStatusNeedUpdate

    fun subscriptionStatusUpdated() {
        // Clears the flag that getSubscriptionStatus and selectSubscription set to true, so an
        // observer can tell a new status from one already handled.
        subStatusNeedUpdate.value = false
    }

    fun showCannotRenewSubscription(): LiveData<Boolean> = showCannotRenewSubscription

    fun subscriptionChangeState(): LiveData<ChangeSubscriptionState> = subscriptionChangeState

    fun getPlayerState(): LiveData<PlayerState> = playerController.playerState

    /** The signed-in user's phone, or null for a guest. */
    fun phone(): String? = if (Auth.isAuth()) Auth.getUser()?.phone else null

    fun language(): String = prefs.language

    fun setLanguage(context: Context, language: String) {
        // The language is saved first. The locale is then reapplied through App only when the
        // application context is an App, and always through RestringHelper.
        prefs.language = language
        (context.applicationContext as? App)?.applyLocale()
        RestringHelper.applyLocale()
    }

    fun availableSubscriptions(): List<SubPrice>? = Auth.getUser()?.prices

    fun currentSubPeriodType(): String? = Auth.getUser()?.currentPeriodTime

    /** The user's subscription type and status. */
    fun currentSubscription(): Pair<SubStatusType, SubStatusStatus> {
        // With no user data, both parts report NO_SUBSCRIPTION, so a guest is shown as
        // unsubscribed.
        val user = Auth.getUser() ?: return Pair(SubStatusType.NO_SUBSCRIPTION, SubStatusStatus.NO_SUBSCRIPTION)
        return Pair(SubStatusType.fromInt(user.subType), SubStatusStatus.fromInt(user.subStatus))
    }

    /**
     * 0 when there is no user data.
     */
    fun trialEnd(): Long = Auth.getUser()?.trialEnd ?: 0L

    /**
     * Asks the server for the subscription status and stores it. With [renew] the user asked to renew a paused
     * or stopped subscription: if the status stays so, the cannot-renew dialog is shown.
     */
    fun getSubscriptionStatus(renew: Boolean): Job = uiScope.launch {
        // Any Exception from the request becomes null. The stored status then stays as it was, but
        // subStatusNeedUpdate is still raised.
        val status = withContext(bgDispatcher) {
            try {
                API.getSubStatus()
            } catch (e: Exception) {
                null
            }
        }
        if (status != null) Auth.setSubscriptionStatus(status, false)
        subStatusNeedUpdate.value = true
        // Reads the status held in Auth after the update. On a failed request the old stored
        // status decides, so a stored paused status with an unreachable server still shows the
        // cannot-renew dialog.
        if (renew && Auth.getSubStatus() != SubStatusStatus.ACTIVE_SUBSCRIPTION.value) {
            showCannotRenewSubscription.value = true
        }
    }

    /** Changes the subscription to [type]; the server's status afterwards is what the profile shows. */
    fun selectSubscription(type: SubPriceType): Job = uiScope.launch {
        subscriptionChangeState.value = ChangeSubscriptionState.IN_PROGRESS
        val result = withContext(bgDispatcher) { API.changeSubscription(type.toString()) }
        // Only on SUCCESS is the status fetched again. On any other result code the stored status
        // is kept, yet the screen still gets the update flag and DONE.
        if (result.resultCode == ApiResultCode.SUCCESS) {
            val status = withContext(bgDispatcher) {
                try {
                    API.getSubStatus()
                } catch (e: Exception) {
                    null
                }
            }
            if (status != null) Auth.setSubscriptionStatus(status, false)
        }
        subStatusNeedUpdate.value = true
        subscriptionChangeState.value = ChangeSubscriptionState.DONE
    }

    fun login() {
        bm.sendBroadcast(Intent(Auth.ACTION_SHOW_AUTH))
    }

    fun logout(): Job = uiScope.launch {
        // Order matters: the session ends first, then the token-sent flag in prefs is cleared. The
        // local database is emptied on IO before DataUpdaterService reloads data, and only then
        // does the screen see the signed-out state.
        Auth.logout()
        prefs.setGCMTokenSended(false)
        withContext(bgDispatcher) { DB.instance().clear() }
        DataUpdaterService.startUpdate(app)
        isAuthenticated.value = false
    }

    fun selectGenres() = navigation.showSelectGenres()

    fun showAbout() = navigation.showAbout()

    fun showFeedback() = navigation.showFeedback()

    fun showExtraSettings() = navigation.showExtraSettings()

    fun showSubscriptionManagement() = navigation.showSubscriptionManagement()
}
