/*
 * Handles a phone sign-in screen. textChangeListener builds the full number from the selected
 * country's code and the typed text. auth then asks whether that number belongs to a partner and
 * requests either an SMS code with the partner id or a call code. Success goes to authState,
 * messages to error, and button states to uiState.
 */
package com.garvotix.music.core.standalone.fragments.auth.vm

import android.app.Application
import android.text.Editable

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garvotix.music.core.standalone.baseVM.BaseViewModel
import com.garvotix.music.core.standalone.utils.enums.State
import com.garvotix.music.core.standalone.utils.enums.UiState
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.entity.authEntities.AuthEntity
import com.garvotix.music.entity.authEntities.CountriesEntity
import com.garvotix.music.repository.api.AuthorizeApi

import kotlinx.coroutines.launch

class StandaloneAuthViewModel(private val app: Application, private val repository: AuthorizeApi):BaseViewModel(app) {

    private val _uiState = SingleLiveEvent<UiState>()
    val uiState: LiveData<UiState> = _uiState

    private val _phone = MutableLiveData<String>()
    val phone: LiveData<String> = _phone

    private val _error = SingleLiveEvent<String>()
    val error: LiveData<String> = _error

    private val _selectItem = MutableLiveData<CountriesEntity.Country>()
    val selectItem: LiveData<CountriesEntity.Country> = _selectItem

    private val _authState = SingleLiveEvent<State>()
    val authState: LiveData<State> = _authState

    init {
        setUiState(UiState.DISABLE)
    }

    /**
     * Code 0 posts AUTH_SMS, and -3 also resets the button through error(). Other codes post only
     * the message, so uiState stays as auth left it.
     */
    private fun authWithSmsCode(partnerNotificationId: String) = launch {
        val entity = repository.generateSmsCode(numberPhone(), partnerNotificationId)
        when(entity.error.code) {
            0 -> _authState.value = State.AUTH_SMS
            -3 -> error(entity.error)
            else -> _error.value = entity.error.message
        }
    }

    /**
     * This uses the same error-code handling as the SMS path, but success posts AUTH_CALL.
     */
    private fun authWithCallCode() = launch {
        val entity = repository.generateCallCode(numberPhone())
        when(entity.error.code) {
            0 -> _authState.value = State.AUTH_CALL
            -3 -> error(entity.error)
            else -> _error.value = entity.error.message
        }
    }

    /**
     * LOADING is set before the check. On code 0 the result flag picks the SMS or call request,
     * and each request runs as its own coroutine.
     */
    fun auth() = launch {
        setUiState(UiState.LOADING)
        val entity = repository.phoneIsBelongsPartner(numberPhone())
        when(entity.error.code) {
            0 -> if(entity.response.result) authWithSmsCode(entity.response.partnerId) else {
                authWithCallCode()
            }
            // Restores the button state and shows the server message
            -3 -> error(entity.error)
            else -> _error.value = entity.error.message
        }
    }

    private fun error(error: AuthEntity.Error) {
        setUiState(UiState.BUTTON)
        _error.value = error.message
    }

    /**
     * Empty or null text gives DISABLE, otherwise CLICKABLE. With a selected code of "+49" and
     * text "1512", phone becomes "491512". setSelectItem should come first because the prefix is
     * read here.
     */
    fun textChangeListener(text: Editable?) {
        _uiState.value = if (text.isNullOrEmpty()) UiState.DISABLE else UiState.CLICKABLE
        _phone.value = _selectItem.value?.phone_code.toString().replace("+", "") + text.toString()
    }

    fun setUiState(state: UiState) {
        _uiState.value = state
    }

    fun setSelectItem(selectItem: CountriesEntity.Country) {
        _selectItem.value = selectItem
    }

    /**
     * Falls back to an empty string if no text change has set the phone yet.
     */
    private fun numberPhone() = _phone.value ?: ""

}
