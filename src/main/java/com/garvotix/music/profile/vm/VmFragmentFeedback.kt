/*
 * Collects a phone number and a message for a feedback form and posts it through the legacy API.
 * Each input change, and each regained connection, recomputes feedbackState as READY or NOT_READY
 * from the stored phone, the message, the offline preference and the injected network status.
 * sendFeedback moves READY or ERROR to SENDING, calls the API on the IO dispatcher, and ends in
 * DONE, which also records prefs.feedbackSent, or in ERROR, from which a retry is allowed. UI code
 * observes the read-only feedbackState() view.
 */
package com.garvotix.music.profile.vm

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.PhoneChecker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class VmFragmentFeedback(val app: Application, val bm: LocalBroadcastManager, val prefs: Prefs) : AndroidViewModel(app), KoinComponent {
    internal val feedbackState = MutableLiveData<FeedbackState>()
    /**
     * Digits joined with no separators; it can be set only through setFeedbackPhone.
     */
    var feedbackPhone = ""
        private set
    private var feedbackMessage: String = ""
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Exposed as internal so the send can run on a different dispatcher than IO.
     */
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val networkUtils: NetworkUtils by inject()

    fun feedbackState(): LiveData<FeedbackState> {
        return feedbackState
    }

    fun setFeedbackPhone(phone: ArrayList<Int>) {
        // Keeps at most digitsCount digits, so extra input is dropped. For example, if digitsCount
        // is 10, eleven digits become the first ten, while a list [9, 1, 2] gives "912", which is
        // too short and leaves the form NOT_READY.
        this.feedbackPhone = TextUtils.join("", phone.take(PhoneChecker.digitsCount))
        checkIfReady()
    }

    fun setMessage(message: String) {
        this.feedbackMessage = message
        checkIfReady()
    }

    private fun checkIfReady() {
        // All four conditions must hold; a blank message such as "  " or being offline yields
        // NOT_READY even with a full phone number.
        if (feedbackPhone.length == PhoneChecker.digitsCount && feedbackMessage.isNotBlank() && !prefs.isOffline && networkUtils.isConnected) {
            feedbackState.value = FeedbackState.READY
        } else {
            feedbackState.value = FeedbackState.NOT_READY
        }
    }

    fun sendFeedback(): Job {
        return uiScope.launch {
            // Sending is allowed only from a ready state or as a retry after an error
            if (feedbackState.value == FeedbackState.READY || feedbackState.value == FeedbackState.ERROR) {
                // Only the phone length and message are rechecked before sending; the offline and
                // connection checks are not repeated here.
                if (feedbackPhone.length != PhoneChecker.digitsCount || feedbackMessage.isBlank()) {
                    return@launch
                }
                Analytics.Settings.feedbackButtonPressed()
                feedbackState.value = FeedbackState.SENDING
                // The Boolean returned from the IO call alone decides between DONE and ERROR.
                val isSuccess = withContext(bgDispatcher) {
                    API.feedback("user", "user@mail.example", feedbackPhone, "обращение через форму обратной связи", feedbackMessage)
                }
                if (isSuccess) {
                    feedbackState.value = FeedbackState.DONE
                    // Persisted only after a successful send, never on ERROR.
                    prefs.feedbackSent = true
                    Analytics.Settings.feedbackSent()
                } else {
                    feedbackState.value = FeedbackState.ERROR
                }
            }
        }
    }

    /**
     * Regaining a connection recomputes readiness from the stored inputs; losing it forces
     * NOT_READY whatever the current state is.
     */
    fun onConnectionChanged(available: Boolean) {
        if (available) {
            checkIfReady()
        } else {
            feedbackState.value = FeedbackState.NOT_READY
        }
    }

    enum class FeedbackState {
        UNDEFINED, NOT_READY, READY, SENDING, DONE, ERROR
    }
}
