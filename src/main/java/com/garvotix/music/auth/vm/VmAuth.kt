/*
 * Runs the sign-in flow as a view model. It keeps a back stack of screens and publishes the
 * current one through LiveData. It sends and checks a phone's SMS code over the API on the IO
 * dispatcher, and it reacts to local broadcasts from the header-enrichment steps. Coroutines start
 * in uiScope on the main thread and switch to bgDispatcher only for API calls, so LiveData is set
 * directly there. The init block registers heReceiver and picks the first screen; onCleared
 * unregisters it and cancels the scope. saveState and restoreState carry the stack, phone,
 * subscription choice and remaining countdown through a Bundle.
 */
package com.garvotix.music.auth.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.BuildConfig
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.HashCheckResult
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.ApiErrorException
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.data.legacy.entity.User
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.PhoneChecker
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

/**
 * The sign-in flow of ActivityAuth: which screen is shown (with a back stack of screens), the phone and
 * the SMS code, the resend timer, the header-enrichment (MSISDN hash) sign-in and the subscription choice.
 */
class VmAuth(
    app: Application,
    internal val bm: LocalBroadcastManager,
    internal val prefs: Prefs,
    private val context: Context
) : AndroidViewModel(app), KoinComponent {

    /**
     * NONE is published when back is pressed past the last stacked screen; the two
     * header-enrichment values are shown but never stacked.
     */
    enum class Screen {
        NONE,
        HEADER_ENRICHMENT_CHECK,
        HEADER_ENRICHMENT_AUTH,
        WELCOME,
        SELECT_SUBSCRIPTION,
        PHONE,
        PASSWORD,
        NOT_KCELL
    }

    /** A stopped subscription to renew: the renewal dialog, then [intent] goes on with the flow. */
    class SubRenewalConfirm(val subs: SubStatus?, val intent: Intent)

    companion object {
        /**
         * Also sets the SMS regex, so with 4 only a standalone run of exactly four digits is taken
         * as the code.
         */
        const val SMS_CODE_LENGTH = 4
        /**
         * With the 1 s tick, a successful send starts a 60-second countdown, and resendPassword
         * refuses to send again while it runs; createTimer publishes 60 as the starting seconds.
         */
        private const val TIMER_PERIOD_MILLIS = 60_000L
        private const val TIMER_TICK_MILLIS = 1_000L

        /**
         * saveState writes and restoreState reads these Bundle keys, so both must use the same
         * ones.
         */
        private const val KEY_SCREENS = "VmAuth.screens"
        private const val KEY_PHONE = "VmAuth.phone"
        private const val KEY_SUBSCRIPTION = "VmAuth.selectedSubscription"
        private const val KEY_SUBSCRIPTIONS = "VmAuth.subscriptions"
        private const val KEY_TIMER = "VmAuth.timerMillisUntilFinished"

        /**
         * Kept as strings so that smsReceiver can be registered with a plain IntentFilter on this
         * action and read this extra.
         */
        private const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
        private const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

        /**
         * Lives in the companion, so it is shared by all instances and can be read through
         * welcomeIsLast without one; Volatile makes a main-thread write visible to readers on
         * other threads.
         */
        @Volatile
        private var welcomeIsFirst = false

        /** True when nothing is behind the welcome screen, so it has no back button. */
        fun welcomeIsLast(): Boolean = welcomeIsFirst
    }

    /**
     * Resolved on first access, not while the view model is constructed.
     */
    internal val networkUtils: NetworkUtils by lazy {
        VmAuthSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition()).invoke() as NetworkUtils
    }
    /**
     * The API methods block, so they run on this dispatcher and only their results come back to
     * the main thread.
     */
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * The scope has its own Job, so onCleared can cancel at once every coroutine launched from it.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Back stack whose last element is the top; showScreen never pushes the screen already on top,
     * and the header-enrichment screens are never pushed.
     */
    private val screens = ArrayList<Screen>()
    private val currentScreen = MutableLiveData<Screen>()
    private val noInternet = SingleLiveEvent<Boolean>()
    private val showAuthError = SingleLiveEvent<Boolean>()
    private val finish = SingleLiveEvent<Boolean>()
    private val haveBeenAuthorized = MutableLiveData<Boolean>()
    internal val showSubRenewalDialog = SingleLiveEvent<SubRenewalConfirm>()

    /** The phone entered, digits only with the country code. */
    val phone = MutableLiveData<String>()
    /** The code entered on the password screen (or read from the SMS). */
    val password = MutableLiveData<String>()
    /** The message of a refused phone or code, null when there is none. */
    val phoneError = MutableLiveData<String?>()
    val passwordError = MutableLiveData<String?>()
    /**
     * Guards requestPassword and passwordEntered against a second concurrent call; it is set and
     * cleared on the main thread.
     */
    val inProgress = MutableLiveData<Boolean>(false)

    val isTimerRunning = MutableLiveData<Boolean>(false)
    /** Seconds left until the code can be sent again. */
    val passwordProgressTime = MutableLiveData<Int>(0)
    /**
     * createTimer sets this to the full period and stopTimer zeroes it; saveState writes it only
     * while isTimerRunning is true.
     */
    var timerMillisUntilFinished: Long = 0
    private var timer: CountDownTimer? = null

    var subscriptions: SubStatus? = null
    /** The subtype ("day", "month", "addon") chosen on the subscription screen, null if none. */
    var selectedSubscription: String? = null
    /**
     * Non-null means a hash check has produced a result; welcomeContinueClick and
     * selectSubscription then choose the header-enrichment path over the phone path.
     */
    internal var hashCheckResult: HashCheckResult? = null
    internal var heInProcess = false

    /**
     * Lets startSmsRetriever register only once, and lets onCleared unregister only a receiver
     * that was registered.
     */
    private var smsReceiverRegistered = false

    /**
     * Moves the flow on broadcasts from the header-enrichment steps; the check and auth screens
     * replace the shown one without being stacked.
     */
    private val heReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_HE_CHECK_FINISHED" -> replaceScreen(Screen.HEADER_ENRICHMENT_AUTH)
                "ACTION_START_HE_SUBSCRIPTION_SELECT" -> replaceScreen(Screen.SELECT_SUBSCRIPTION)
                "ACTION_HE_AUTH_FINISHED" -> {
                    heInProcess = false
                    // After hash sign-in the flow ends if a token is now stored; otherwise it
                    // falls back to the welcome screen and the phone sign-in.
                    if (Auth.isAuth()) finishAuth() else replaceScreen(Screen.WELCOME)
                }
            }
        }
    }

    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra(EXTRA_SMS_MESSAGE) ?: return
            // The word boundaries keep a longer number from matching, and only the first match is
            // used. "Code 1234" yields 1234, while "123456" yields nothing and the broadcast is
            // dropped.
            val code = Regex("\\b\\d{$SMS_CODE_LENGTH}\\b").find(message)?.value ?: return
            password.value = code
            // The code always fills the field, but it signs in on its own only while the code
            // screen is showing.
            if (currentScreen.value == Screen.PASSWORD) passwordEntered(code)
        }
    }

    init {
        // Registered before any screen is chosen, so broadcasts sent during the check are not
        // lost; onCleared unregisters it.
        bm.registerReceiver(heReceiver, IntentFilter().apply {
            addAction("ACTION_HE_CHECK_FINISHED")
            addAction("ACTION_START_HE_SUBSCRIPTION_SELECT")
            addAction("ACTION_HE_AUTH_FINISHED")
        })
        // Header enrichment is tried only when prefs allow the MSISDN and the build's COMPANY is
        // one of the three listed values.
        val heAvailable = prefs.isAllowMSISDN && (BuildConfig.COMPANY == CompanyName.BEELINE
                || BuildConfig.COMPANY == CompanyName.KCELL
                || BuildConfig.COMPANY == CompanyName.DEVELOP)
        if (heAvailable) {
            // Set directly rather than stacked, so the stack stays empty; restoreState treats this
            // state as a fresh model.
            currentScreen.value = Screen.HEADER_ENRICHMENT_CHECK
        } else {
            // WELCOME becomes the only stacked screen here, so welcomeIsFirst turns true.
            showScreen(Screen.WELCOME)
        }
    }

    fun currentScreen(): LiveData<Screen> = currentScreen
    fun noInternet(): LiveData<Boolean> = noInternet
    fun showAuthError(): LiveData<Boolean> = showAuthError
    fun finish(): LiveData<Boolean> = finish
    fun haveBeenAuthorized(): LiveData<Boolean> = haveBeenAuthorized
    fun showSubRenewalDialog(): LiveData<SubRenewalConfirm> = showSubRenewalDialog

    // ---------------------------------------------------------------- screens

    private fun showScreen(screen: Screen) {
        // Pushing is skipped when the screen is already on top, so a repeated showScreen(PHONE)
        // leaves one entry, not two.
        if (screens.lastOrNull() != screen) screens.add(screen)
        // Showing WELCOME on an empty stack gives [WELCOME] and true. On [PHONE] it gives [PHONE,
        // WELCOME] and false.
        if (screen == Screen.WELCOME) welcomeIsFirst = screens.size == 1
        currentScreen.value = screen
    }

    /** Shows [screen] in place of the header-enrichment screens, which are not kept in the back stack. */
    private fun replaceScreen(screen: Screen) {
        // These two screens stay out of the stack, so back from the next screen returns to
        // whatever was stacked before them.
        if (screen == Screen.HEADER_ENRICHMENT_AUTH || screen == Screen.HEADER_ENRICHMENT_CHECK) {
            currentScreen.value = screen
        } else {
            showScreen(screen)
        }
    }

    fun backPressed() {
        if (currentScreen.value == Screen.PASSWORD) stopTimer()
        // Pops only when the top is the screen on show. With [WELCOME] on the stack and
        // HEADER_ENRICHMENT_AUTH showing, nothing is popped and back shows WELCOME.
        if (screens.isNotEmpty() && screens.last() == currentScreen.value) screens.removeAt(screens.size - 1)
        val previous = screens.lastOrNull()
        if (previous == null) {
            // The stack has emptied: from [WELCOME] with WELCOME showing, back pops it and
            // publishes NONE.
            currentScreen.value = Screen.NONE
        } else {
            // Recomputed because WELCOME can be reached again at a different depth of the stack.
            if (previous == Screen.WELCOME) welcomeIsFirst = screens.size == 1
            currentScreen.value = previous
        }
    }

    fun welcomeContinueClick() {
        val prices = subscriptions?.prices
        // After a hash check, the subscription list comes first when prices exist and none is
        // chosen yet; otherwise header-enrichment auth follows. Without a check, the phone screen
        // opens.
        if (hashCheckResult != null) {
            replaceScreen(if (!prices.isNullOrEmpty() && selectedSubscription == null) Screen.SELECT_SUBSCRIPTION else Screen.HEADER_ENRICHMENT_AUTH)
        } else {
            showScreen(Screen.PHONE)
        }
    }

    fun selectSubscription(sub: SubPrice?, goNext: Boolean) {
        // A null sub clears the choice; with goNext false, only the choice is recorded.
        selectedSubscription = sub?.subtype
        if (!goNext) return
        // The hash path is taken only while no user is signed in; a signed-in user goes on to the
        // phone screen.
        if (hashCheckResult != null && !Auth.isAuth()) replaceScreen(Screen.HEADER_ENRICHMENT_AUTH)
        else showScreen(Screen.PHONE)
    }

    // ---------------------------------------------------------------- phone and SMS code

    /** Sends the SMS code to the phone and opens the code screen; an operator's stranger sees NOT_KCELL. */
    fun phoneEntered(input: String) {
        // The normalized number is what gets stored, sent and saved in the state.
        val number = PhoneChecker.normalize(input)
        phone.value = number
        phoneError.value = null
        requestPassword(number, true)
    }

    /** Sends the code again once the timer has run out. */
    fun resendPassword() {
        // With no phone there is nothing to resend, and nothing is sent while the countdown runs.
        val number = phone.value ?: return
        if (isTimerRunning.value == true) return
        requestPassword(number, false)
    }

    private fun requestPassword(number: String, openScreen: Boolean) {
        // A call made while another is in flight is dropped, so a double tap sends one SMS.
        if (inProgress.value == true) return
        inProgress.value = true
        uiScope.launch {
            // sendPassword catches its own exceptions and reports failures as result codes, so no
            // try is needed here.
            val result = withContext(bgDispatcher) { API.sendPassword(number) }
            inProgress.value = false
            when (result.resultCode) {
                ApiResultCode.SUCCESS -> {
                    // Registers the SMS listener and restarts the countdown. The code screen opens
                    // only on a first send, not on a resend.
                    startSmsRetriever()
                    createTimer(TIMER_PERIOD_MILLIS)
                    if (openScreen) showScreen(Screen.PASSWORD)
                }
                // API error 100 maps to USER_NOT_FOUND; NOT_KCELL is stacked, so back returns to
                // the phone screen.
                ApiResultCode.USER_NOT_FOUND -> showScreen(Screen.NOT_KCELL)
                ApiResultCode.NO_INTERNET -> noInternet.value = true
                else -> {
                    // A blank message also raises the general error. The message, even when blank
                    // or null, goes to phoneError on a first send and to passwordError on a
                    // resend.
                    if (result.message.isNullOrBlank()) showAuthError.value = true
                    (if (openScreen) phoneError else passwordError).value = result.message
                }
            }
        }
    }

    /** Signs in with the code; a wrong code is shown on the code screen. */
    fun passwordEntered(code: String) {
        val number = phone.value ?: return
        if (inProgress.value == true) return
        password.value = code
        passwordError.value = null
        inProgress.value = true
        uiScope.launch {
            try {
                // authorize throws on failure; the catch blocks below turn each kind of exception
                // into UI state.
                val user = withContext(bgDispatcher) { API.authorize(number, code, selectedSubscription) }
                stopTimer()
                // Auth.setUser stores the user and broadcasts the auth change before finish is
                // published.
                Auth.setUser(user, true)
                haveBeenAuthorized.value = true
                finishAuth()
            } catch (e: NetworkUnavaliableException) {
                noInternet.value = true
            } catch (e: ApiErrorException) {
                // A missing user also leads to NOT_KCELL; any other API error shows its message on
                // the code screen.
                if (API.resultCode(e) == ApiResultCode.USER_NOT_FOUND) showScreen(Screen.NOT_KCELL)
                else passwordError.value = e.message
            } catch (e: Exception) {
                showAuthError.value = true
            } finally {
                // Cleared on every path, including errors, so the next attempt is not blocked.
                inProgress.value = false
            }
        }
    }

    private fun createTimer(periodMillisec: Long) {
        // Any running timer is cancelled first, so only one counts down.
        timer?.cancel()
        timerMillisUntilFinished = periodMillisec
        isTimerRunning.value = true
        // The seconds start at the whole period: 60 000 ms gives 60, and a restored 42 500 ms
        // gives 42.
        passwordProgressTime.value = (periodMillisec / 1000).toInt()
        // The period is passed twice along with the 1 s tick; start() returns the running
        // CountDownTimer, which is kept for cancelling.
        timer = VmAuthCreateTimerClosure(this, periodMillisec, periodMillisec, TIMER_TICK_MILLIS).start()
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
        // Zeroed so that the saved remaining time cannot outlive the countdown.
        timerMillisUntilFinished = 0
        isTimerRunning.value = false
    }

    /** Listens for the SMS Retriever's broadcast, which carries the code's message. */
    private fun startSmsRetriever() {
        if (smsReceiverRegistered) return
        try {
            val filter = IntentFilter(SMS_RETRIEVED_ACTION)
            // API 33 added the exported flag for receivers registered by a context; lower levels
            // use the two-argument form.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(smsReceiver, filter)
            }
            // Set only after registration succeeds; a failed attempt leaves it false, so the next
            // successful send tries again.
            smsReceiverRegistered = true
        } catch (e: Exception) {
            VmAuthStartSmsRetrieverClosure.onFailure(e)
        }
    }

    // ---------------------------------------------------------------- header enrichment

    fun checkMsisdnHash() {
        // Launched in uiScope so that the check is cancelled together with the view model.
        uiScope.launch { VmAuthCheckMsisdnHashClosure(this@VmAuth).invoke(this) }
    }

    fun authViaMsisdnHash() {
        uiScope.launch {
            try {
                VmAuthAuthViaMsisdnHashClosure(this@VmAuth).invoke(this)
            } catch (e: NetworkUnavaliableException) {
                // On either error ACTION_HE_AUTH_FINISHED is broadcast, so heReceiver ends the
                // attempt and, with no user signed in, shows WELCOME.
                noInternet.postValue(true)
                bm.sendBroadcast(Intent("ACTION_HE_AUTH_FINISHED"))
            } catch (e: ApiErrorException) {
                bm.sendBroadcast(Intent("ACTION_HE_AUTH_FINISHED"))
            }
        }
    }

    /** Stores the user signed in by the hash; called off the main thread. */
    internal fun afterHeAuthRoutine(user: User) {
        Auth.setUser(user, true)
        // postValue is used because this runs off the main thread, where setValue is not allowed.
        haveBeenAuthorized.postValue(true)
    }

    private fun finishAuth() {
        heInProcess = false
        finish.value = true
    }

    // ---------------------------------------------------------------- state

    fun saveState(outState: Bundle) {
        // The stack is copied into an ArrayList, which, like the enum, is Serializable.
        outState.putSerializable(KEY_SCREENS, ArrayList(screens))
        outState.putString(KEY_PHONE, phone.value)
        outState.putString(KEY_SUBSCRIPTION, selectedSubscription)
        outState.putSerializable(KEY_SUBSCRIPTIONS, subscriptions)
        // Only a running countdown is saved; 0 means there is none.
        outState.putLong(KEY_TIMER, if (isTimerRunning.value == true) timerMillisUntilFinished else 0)
    }

    @Suppress("UNCHECKED_CAST")
    fun restoreState(savedInstanceState: Bundle) {
        // Restores only into a fresh model, one with an empty stack, the check screen showing, or
        // the single WELCOME stack from init; a model with progress keeps its own state.
        if (screens.isNotEmpty() && currentScreen.value != Screen.HEADER_ENRICHMENT_CHECK
            && !(screens.size == 1 && currentScreen.value == Screen.WELCOME)) return
        // If the stack is missing or has the wrong type, nothing is restored.
        val saved = savedInstanceState.getSerializable(KEY_SCREENS) as? ArrayList<Screen> ?: return
        screens.clear()
        screens.addAll(saved)
        phone.value = savedInstanceState.getString(KEY_PHONE)
        selectedSubscription = savedInstanceState.getString(KEY_SUBSCRIPTION)
        subscriptions = savedInstanceState.getSerializable(KEY_SUBSCRIPTIONS) as? SubStatus
        val millis = savedInstanceState.getLong(KEY_TIMER)
        // The countdown resumes with the time that was left, not a fresh 60 s.
        if (millis > 0) createTimer(millis)
        // An empty saved stack leaves the current screen unchanged.
        screens.lastOrNull()?.let { currentScreen.value = it }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling stops pending API coroutines from applying their results to a cleared model.
        uiScope.cancel()
        timer?.cancel()
        bm.unregisterReceiver(heReceiver)
        if (smsReceiverRegistered) {
            try {
                context.unregisterReceiver(smsReceiver)
            } catch (ignored: Exception) {
            }
        }
    }
}
