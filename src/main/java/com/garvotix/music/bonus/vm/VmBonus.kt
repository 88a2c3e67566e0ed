/*
 * Holds the state of the bonus screen. The user's bonus status is read from API.getBonusStatus at
 * construction, and activating the bonus goes through API.activateBonus. Both calls run on IO and
 * then update LiveData on the main thread; a status received from either call is also saved to
 * Prefs. bonusStatusState tells the screen which view to show, activationState tracks the
 * activation request, and errorMessage carries the text built by message() for failures.
 */
package com.garvotix.music.bonus.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.R
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.BonusStatus
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmBonus(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs
) : AndroidViewModel(app) {

    /** The activation the user asked for. */
    enum class ActivationState { NONE, IN_PROGRESS, SUCCESS, FAILED }

    /** Reading the user's bonus status. */
    enum class GetBonusState { IN_PROGRESS, SUCCESS, FAILED, NO_MONEY, NOT_AUTHORIZED }

    /**
     * Coroutines start on the main thread so LiveData values can be set directly; only the API
     * calls switch to IO.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val bgDispatcher = Dispatchers.IO

    private val bonusStatus = MutableLiveData<BonusStatus?>()
    /**
     * Starts as NONE in init; IN_PROGRESS blocks a second activateBonus.
     */
    private val activationState = MutableLiveData<ActivationState>()
    private val errorMessage = SingleLiveEvent<String?>()

    private val _bonusStatusState = MutableLiveData<GetBonusState>()
    val bonusStatusState: LiveData<GetBonusState> = _bonusStatusState

    /**
     * The status request starts as soon as the view model is created, so observers get a state
     * without asking for one.
     */
    init {
        activationState.value = ActivationState.NONE
        checkCurrentBonusStatus()
    }

    fun bonusStatus(): LiveData<BonusStatus?> = bonusStatus

    fun activationState(): LiveData<ActivationState> = activationState

    fun errorMessage(): LiveData<String?> = errorMessage

    /** Reads the bonus status from the server; a guest is told to sign in first. */
    fun checkCurrentBonusStatus(): Job = uiScope.launch {
        // A guest gets NOT_AUTHORIZED with no network call.
        if (!Auth.isAuth()) {
            _bonusStatusState.value = GetBonusState.NOT_AUTHORIZED
            return@launch
        }
        _bonusStatusState.value = GetBonusState.IN_PROGRESS
        val result = withContext(bgDispatcher) { API.getBonusStatus() }
        val status = result.value
        // A SUCCESS code without a value is handled as a failure, so the else branch shows a
        // server or generic message.
        if (result.resultCode == ApiResultCode.SUCCESS && status != null) {
            prefs.bonusStatus = status
            _bonusStatusState.value = GetBonusState.SUCCESS
            bonusStatus.value = status
        } else {
            errorMessage.value = message(result.resultCode, result.message)
            // A NOT_AUTHORIZED answer from the server moves the screen to the guest state; every
            // other failure becomes FAILED.
            _bonusStatusState.value =
                if (result.resultCode == ApiResultCode.NOT_AUTHORIZED) GetBonusState.NOT_AUTHORIZED
                else GetBonusState.FAILED
        }
    }

    fun activateBonus(): Job = uiScope.launch {
        // Repeated taps while a request runs are ignored.
        if (activationState.value == ActivationState.IN_PROGRESS) return@launch
        if (!Auth.isAuth()) {
            _bonusStatusState.value = GetBonusState.NOT_AUTHORIZED
            return@launch
        }
        activationState.value = ActivationState.IN_PROGRESS
        val result = withContext(bgDispatcher) { API.activateBonus() }
        when (result.resultCode) {
            // A SUCCESS with no value still reports SUCCESS but leaves the stored and shown status
            // unchanged.
            ApiResultCode.SUCCESS -> {
                result.value?.let {
                    prefs.bonusStatus = it
                    bonusStatus.value = it
                }
                activationState.value = ActivationState.SUCCESS
            }
            // Lack of money does not count as a failed request: activation returns to NONE, and
            // the screen switches through bonusStatusState instead.
            ApiResultCode.BONUS_NO_MONEY -> {
                activationState.value = ActivationState.NONE
                _bonusStatusState.value = GetBonusState.NO_MONEY
            }
            else -> {
                errorMessage.value = message(result.resultCode, result.message)
                activationState.value = ActivationState.FAILED
            }
        }
    }

    /**
     * NO_INTERNET yields no text, and the two bonus codes map to fixed strings. Any other code
     * uses the server text when it is non-empty, otherwise a generic retry-later string.
     */
    private fun message(code: ApiResultCode, serverMessage: String?): String? = when (code) {
        ApiResultCode.NO_INTERNET -> null
        ApiResultCode.BONUS_ALREADY_ACTIVATED -> app.getString(R.string.bonus_already_activated)
        ApiResultCode.BONUS_IS_NOT_AVAILABLE -> app.getString(R.string.bonus_is_not_available)
        else -> if (!serverMessage.isNullOrEmpty()) serverMessage else app.getString(R.string.error_try_later)
    }
}
