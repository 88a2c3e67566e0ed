/*
 * A view model for subscription management: at construction it maps the logged-in user's billing
 * period to a CurrentSubType. getCurrentPrice returns the matching price. suspendSubscription
 * calls the API on the IO dispatcher and then, on the main thread, sets managementState to
 * SUSPENDED or SUSPENDING_ERROR. Only on success does it log the user out by clearing the stored
 * user, the token flag and the database, then restarting data updates.
 */
package com.garvotix.music.profile.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class VmFragmentSubscriptionManagement(val app: Application) : AndroidViewModel(app), KoinComponent {

    //  UI Scope
    private val uiScope = CoroutineScope(Dispatchers.Main)
    //  Background dispatcher for I/O work
    private val bgDispatcher = Dispatchers.IO

    enum class CurrentSubType { NONE, MONTH, DAY, ADDON }
    enum class ManagementState { SUSPENDED, SUSPENDING_ERROR }

    private val _managementState = MutableLiveData<ManagementState>()
    val managementState: LiveData<ManagementState> = _managementState
    val currentSubType: CurrentSubType

    private val prefs: Prefs by inject()

    init {
        // The period string is matched against the enum names once, so the value never changes for
        // this view model; no user or an unmatched value gives NONE.
        currentSubType = when(Auth.getUser()?.currentPeriodTime) {
            SubPriceType.MONTHLY.toString() -> CurrentSubType.MONTH
            SubPriceType.DAILY.toString() -> CurrentSubType.DAY
            SubPriceType.ADDON.toString() -> CurrentSubType.ADDON
            else -> CurrentSubType.NONE
        }
    }

    //  Suspends the current subscription
    fun suspendSubscription(): Job =
            uiScope.launch {
                val isSuccessful = withContext(bgDispatcher) { API.suspendUserSubscription() }

                // Assigning value directly is valid here because uiScope resumes on the main
                // thread after withContext returns.
                if (isSuccessful) {
                    // After the suspension, log the user out
                    _managementState.value = ManagementState.SUSPENDED
                    // Observers are told SUSPENDED before the local data is wiped.
                    logout()
                    Analytics.Settings.subscriptionSuspendedByUser()
                } else {
                    _managementState.value = ManagementState.SUSPENDING_ERROR
                    // Stay logged in
                }
            }

    fun getCurrentPrice(): Float {
        // If there is no user or no price whose subtype equals the current period, the result is
        // 0f.
        return Auth.getUser()?.prices
                ?.firstOrNull { it.subtype == Auth.getUser()?.currentPeriodTime }?.amount() ?: 0f
    }

    private fun logout() {
        Auth.setUser(null, false)

        prefs.setGCMTokenSended(false)

        // The database is cleared before the update restarts, so the restart follows the wipe.
        DB.instance().clear()
        //  Restart the data update without a user.
        DataUpdaterService.startUpdate(getApplication<Application>())
    }
}
