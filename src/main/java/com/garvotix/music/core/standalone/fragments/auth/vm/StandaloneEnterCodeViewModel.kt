/*
 * Drives a verification-code screen: a 45-second countdown starts on creation and publishes its
 * remaining time as "mm:ss" text, then sets the state to CLICKABLE when it ends. initPhone must
 * run before auth or any code check, because both read the phone number. auth restarts the
 * countdown and requests either an SMS or a call code. A four-character entry triggers
 * verification, which posts an error message or a BUTTON state.
 */
package com.garvotix.music.core.standalone.fragments.auth.vm

import android.app.Application
import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garvotix.music.core.standalone.baseVM.BaseViewModel
import com.garvotix.music.core.standalone.utils.enums.UiState
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.repository.api.AuthorizeApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class StandaloneEnterCodeViewModel constructor(
    app: Application,
    private val repository: AuthorizeApi
) :
    BaseViewModel(app) {
    private val _enterCode = MutableLiveData<String>()
    val enterCode: LiveData<String> = _enterCode

    private val _uiState = SingleLiveEvent<UiState>()
    val uiState: LiveData<UiState> = _uiState

    private val _downTimer = MutableLiveData<String>()
    val downTimer: LiveData<String> = _downTimer

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    /**
     * Written by the timer callbacks; resetting to 45 in onFinish lets a restarted timer count
     * down from 45 again.
     */
    private var minutesUntilRetry = 0
    private var secondUntilRetry = 45
    private lateinit var phoneNumber: String

    private fun setUiState(state: UiState) {
        _uiState.value = state
    }

    /**
     * The total length is fixed at construction as 45 × 1000 ms, with one tick per second.
     */
    private val timer = object : CountDownTimer(1000 * secondUntilRetry.toLong(), 1000) {
        override fun onFinish() {
            secondUntilRetry = 45
            _uiState.value = UiState.CLICKABLE
        }

        override fun onTick(millisUntilFinished: Long) {
            // Example: the first tick lowers the seconds to 44, the minutes come out as (44 %
            // 3600) / 60 = 0, and the text is "00:44".
            secondUntilRetry -= 1
            minutesUntilRetry = ((secondUntilRetry % 3600) / 60)

            _downTimer.value =
                String.format(Locale.getDefault(), "%02d:%02d", minutesUntilRetry, secondUntilRetry)
        }
    }

    init {
        timer.start()
    }

    private fun checkCode() = launch {
        val authorizeEntity = repository.authorizeViaCode(_enterCode.value!!, phoneNumber)
        // A non-zero error code means the code was rejected, so only its message is published and
        // the state stays unchanged.
        if (authorizeEntity.error.code != 0) {
            _error.value = authorizeEntity.error.message
        } else {
            setUiState(UiState.BUTTON)
        }
    }


    private fun authWithSmsCode(partnerNotificationId: String) = launch {
        repository.generateSmsCode(phoneNumber, partnerNotificationId)
        setUiState(UiState.DISABLE)
    }

    private fun authWithCallCode() = launch {
        repository.generateCallCode(phoneNumber)
        setUiState(UiState.DISABLE)
    }

    fun auth() = launch {
        timer.start()
        setUiState(UiState.LOADING)
        val response = repository.phoneIsBelongsPartner(phoneNumber)

        // Partner numbers get an SMS code tied to the returned partnerId, and all others get a
        // call code.
        if (response.response.result) authWithSmsCode(response.response.partnerId) else authWithCallCode()

    }

    // The code is verified as soon as all four digits are entered
    fun codeChangeListener(code: String) {
        if (code.length == 4) checkCode()
        this@StandaloneEnterCodeViewModel._enterCode.value = code
    }

    fun initPhone(phone: String) {
        phoneNumber = phone

    }
}
