/*
 * Drives the sign-in flow by observing VmAuth and swapping the matching fragment into
 * fragment_container whenever the current screen changes. Back presses go first to any web view,
 * feedback or help fragment on top, and otherwise to the view model, which decides the next
 * screen. While the activity is resumed, a local broadcast receiver opens feedback or
 * service-rules pages as back-stack web views. A subscription-renewal dialog can send the user to
 * those rules and is shown again when they come back. When the view model reports completion, the
 * activity closes and resumes any pending playback.
 */
package com.garvotix.music.auth.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerErrorType
import com.garvotix.music.core.standalone.fragments.auth.ui.StandaloneFragmentAuthPhone
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.core.ui.FragmentWebView
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.Locale
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.profile.ui.FragmentFeedback
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * Needs saved state to contain "prevScreen" whenever the view model state is restored, because
 * onSaveInstanceState writes both together.
 */
class ActivityAuth : ActivityAppCompatBase() {

    private val vmAuth: VmAuth by viewModel()
    private val vmNoInternet : VmNoInternet by viewModel()
    private val prefs : Prefs by inject()
    private val internetModeUtils : InternetModeUtils by inject()
    private val themeUtils : ThemeUtils by inject()
    private val bm by inject<LocalBroadcastManager>()
    private val nav by inject<Navigation>()
    private val playerController : PlayerController by inject()


    /**
     * Picks the style from the stored preference. Only the exact value "light" gives the light
     * theme, and every other value, including an empty one, falls back to dark.
     */
    private val theme: Int
    init {
        theme = if (prefs.theme == "light") {
            R.style.AppTheme_Light
        } else {
            R.style.AppTheme_Dark
        }
    }

    /**
     * Last screen shown. setScreen compares against it to decide whether to animate. It is saved
     * and restored so that re-emitting the same screen after recreation does not slide in again.
     */
    private var prevScreen: VmAuth.Screen? = null

    /**
     * Rebuilt on every renewal request. Stays uninitialized until the first one, so readers must
     * check isInitialized.
     */
    internal lateinit var dialogRenewal: AlertDialog
    /**
     * Set when the rules link hides the dialog. onBackPressed uses it to show the dialog again
     * after the rules web view is closed.
     */
    internal var wasRenewalDialogShowing = false

    /**
     * The theme is applied before inflating the layout so that the views pick up the chosen style.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(theme)
        setContentView(R.layout.activity_auth)

        if (savedInstanceState != null) {
            vmAuth.restoreState(savedInstanceState)
            prevScreen = savedInstanceState["prevScreen"] as VmAuth.Screen
        }

        // Every screen emission replaces the fragment, including the value LiveData redelivers
        // after recreation.
        vmAuth.currentScreen().observe(this, Observer {
            setScreen(it)
        })

        vmAuth.noInternet().observe(this, Observer { showError ->
            if (showError == true) {
                internetModeUtils.showInternetModeToastIfNeed()
            }
        })
        vmNoInternet.internetMode.observe(this, Observer {
            internetModeUtils.showInternetModeToastIfNeed()
        })
        vmAuth.showAuthError().observe(this, Observer { showError ->
            if (showError == true) {
                Toast.makeText(this, getString(R.string.auth_error), Toast.LENGTH_SHORT).show()
            }
        })
        // finish() only schedules closing, so the playback calls below still run. Playback
        // restarts only if it is now allowed and something is queued, after clearing any earlier
        // player error.
        vmAuth.finish().observe(this, Observer { finish ->
            if (finish == true) {
                finish()
                if (Auth.isAllowPlay() && playerController.orderController.currentPlayable().value != null) {
                    playerController.error.value = PlayerErrorType.NONE
                    playerController.updatePlaylist(false, true)
                    playerController.play()
                }
            }
        })
        // Marks the result OK for the caller as soon as authorization succeeds, before the
        // activity finishes.
        vmAuth.haveBeenAuthorized().observe(this, Observer {
            if (it == true) {
                setResult(Activity.RESULT_OK)
            }
        })

        vmAuth.showSubRenewalDialog().observe(this, Observer {
            showRenewalConfirmationDialog(it.subs, it.intent)
        })


    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        vmAuth.saveState(outState)
        outState.putSerializable("prevScreen", prevScreen)
    }

    /**
     * Checked in order: the web view first gets a chance to go back in its own history, then
     * overlay fragments are popped, and only otherwise does the view model handle the back
     * navigation.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(FragmentWebView::class.java.name) as FragmentWebView?
        if (fragment != null) {
            // wentBack() returning false means the web view had no page to return to, so the
            // fragment is popped. If the rules link had hidden the renewal dialog, the dialog is
            // shown again. The flag is then cleared so the dialog reappears at most once.
            if (!fragment.wentBack()) {
                super.onBackPressed()
                if (wasRenewalDialogShowing && ::dialogRenewal.isInitialized) {
                    dialogRenewal.show()
                }
                wasRenewalDialogShowing = false
            }
        } else if (supportFragmentManager.findFragmentByTag(FragmentFeedback::class.java.name) != null) {
            super.onBackPressed()
        } else if (supportFragmentManager.findFragmentByTag(FragmentAuthCodeHelp::class.java.name) != null) {
            super.onBackPressed()
        } else if (supportFragmentManager.findFragmentByTag(FragmentAuthWhyNeedPhone::class.java.name) != null) {
            super.onBackPressed()
        } else {
            vmAuth.backPressed()
        }
    }

    private fun setScreen(screen: VmAuth.Screen) {
        // Animates only real transitions between ordinary screens. For example, PHONE to PASSWORD
        // slides, while the first screen (no previous screen), a repeat of the same screen, or any
        // step into or out of the header-enrichment screens switches without animation.
        val animate =
                prevScreen != null
                        && prevScreen != screen
                        && prevScreen != VmAuth.Screen.HEADER_ENRICHMENT_CHECK
                        && prevScreen != VmAuth.Screen.HEADER_ENRICHMENT_AUTH
                        && screen != VmAuth.Screen.HEADER_ENRICHMENT_CHECK
                        && screen != VmAuth.Screen.HEADER_ENRICHMENT_AUTH
        prevScreen = screen
        when (screen) {
            VmAuth.Screen.PASSWORD -> showPasswordFragment(animate)
            VmAuth.Screen.NOT_KCELL -> showNotKcellFragment(animate)
            VmAuth.Screen.PHONE -> showPhoneFragment(animate)
            VmAuth.Screen.WELCOME -> showWelcomeFragment(animate)
            VmAuth.Screen.SELECT_SUBSCRIPTION -> showSubscriptionFragment(animate)
            VmAuth.Screen.HEADER_ENRICHMENT_CHECK, VmAuth.Screen.HEADER_ENRICHMENT_AUTH -> showHEFragment(animate)
            // NONE means the flow has nowhere to go, so the activity simply closes.
            VmAuth.Screen.NONE -> finish()
        }
    }

    private fun showPhoneFragment(animate: Boolean) {
        // The DEVELOP build variant uses the standalone phone fragment, and all other variants use
        // the regular one.
        if (BuildConfig.COMPANY == CompanyName.DEVELOP) {
            setFragment(StandaloneFragmentAuthPhone.getInstance(), animate)
        } else {
            setFragment(FragmentAuthPhone.newInstance(), animate)
        }
    }

    private fun showNotKcellFragment(animate: Boolean) {
        setFragment(FragmentAuthNotKcell.newInstance(), animate)
    }

    private fun showPasswordFragment(animate: Boolean) {
        setFragment(FragmentAuthPassword.newInstance(), animate)
    }

    private fun showWelcomeFragment(animate: Boolean) {
        setFragment(FragmentAuthWelcome.newInstance(), animate)
    }

    private fun showSubscriptionFragment(animate: Boolean) {
        setFragment(FragmentAuthSubscription.newInstance(), animate)
    }

    private fun showHEFragment(animate: Boolean) {
        setFragment(FragmentAuthHE.newInstance(), animate)
    }

    /**
     * Replaces the content without adding to the back stack, so back navigation between auth
     * screens is handled by the view model rather than the fragment manager.
     */
    private fun setFragment(fragment: Fragment, animate: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_enter_from_right, R.anim.slide_exit_to_left)
        }
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()
    }

    /**
     * The receiver is registered here and removed in onPause, so navigation broadcasts act only
     * while this activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        subscribe()
    }

    override fun onPause() {
        super.onPause()
        unsubscribe()
    }

    private fun subscribe() {
        val intentFilter = IntentFilter().apply {
            addAction("ACTION_SHOW_FEEDBACK")
            addAction("ACTION_SHOW_SERVICE_RULES")
        }
        bm.registerReceiver(navigationReceiver, intentFilter)
    }

    private fun unsubscribe() {
        bm.unregisterReceiver(navigationReceiver)
    }

    /**
     * Handles only the two actions registered in subscribe(). Any other action throws.
     */
    private val navigationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_FEEDBACK" -> {
                    val url = FlavorConstants.feedbackUrl
                    val title = getString(R.string.user_profile_feedback)
                    val fragment = FragmentWebView.newInstance(url, title)
                    // The tag is the fragment's class name so that onBackPressed can find it. It
                    // goes on the back stack so back returns to the auth screen underneath. State
                    // loss is tolerated because the broadcast may arrive during a state
                    // transition.
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, fragment, fragment.javaClass.name)
                            .addToBackStack(null)
                            .commitAllowingStateLoss()
                }
                "ACTION_SHOW_SERVICE_RULES" -> {
                    // Builds the rules page from the API base URL and the current language code.
                    // Partner headers are passed to the web view.
                    val url = FlavorConstants.getApiUrl() + "/?method=staticcontent&format=html&language=${Locale.getCurrentCode()}&slug=oferta_mobile"
                    val title = getString(R.string.subscription_terms)
                    val fragment = FragmentWebView.newInstance(url, title, FlavorConstants.partnerIdHashMap())
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, fragment, fragment.javaClass.name)
                            .addToBackStack(null)
                            .commitAllowingStateLoss()
                }
                else -> throw NotImplementedError()
            }
        }
    }

    private fun showRenewalConfirmationDialog(subs: SubStatus?, nextIntent: Intent) {
        // Uses the dark style no matter which activity theme is active.
        dialogRenewal = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTheme_Dark)).create()
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_renewal_confirmation, null)
        dialogRenewal.setView(dialogView)

        val tagString = getString(R.string.auth_sub_stopped_agreement)
        val linkedString = getString(R.string.auth_sub_stopped_rules)
        val clickableRules : TextView = dialogView.findViewById(R.id.rules_textview)
        // Tapping the rules link hides the dialog and records that it was visible, so returning
        // from the rules page can show it again.
        LinkTextViewHelper.makeLink(this, clickableRules, tagString, linkedString) {
            nav.showServiceRules()
            dialogRenewal.dismiss()
            wasRenewalDialogShowing = true
        }


        val subType = subs?.periodType
        // Maps the period type by comparing it to the enum names. For example, "MONTHLY" becomes
        // the month label, while a null or unknown type leaves an empty string in the title.
        val subKey = when (subType) {
            SubPriceType.DAILY.toString() -> {
                getString(R.string.period_name_day)
            }
            SubPriceType.MONTHLY.toString() -> {
                getString(R.string.period_name_month)
            }
            SubPriceType.ADDON.toString() -> {
                getString(R.string.sub_name_addon)
            }
            else -> {
                ""
            }
        }
        val title = dialogView.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.auth_sub_stopped_title, subKey)

        // The option to change the subscription type is shown only when at least one alternative
        // is listed.
        if (subs?.changesAvailable?.isNotEmpty() == true) {
            dialogView.findViewById<TextView>(R.id.change_sub_type).visibility = View.VISIBLE
        } else {
            dialogView.findViewById<TextView>(R.id.change_sub_type).visibility = View.GONE
        }
        dialogView.findViewById<TextView>(R.id.change_sub_type).setOnClickListener {
            showSubscriptionFragment(false)
            dialogRenewal.dismiss()
        }
        dialogView.findViewById<Button>(R.id.button_confirm).setOnClickListener {
            // Picks the price entry whose subtype matches the current period type. If none
            // matches, nothing is selected, but the next intent is still broadcast.
            val selectedSub = subs?.prices?.firstOrNull { it.subtype == subs.periodType }
            if (selectedSub != null) {
                vmAuth.selectSubscription(selectedSub, false)
            }
            bm.sendBroadcast(nextIntent)
            dialogRenewal.dismiss()
        }
        // Declining closes the dialog and steps back through the view model. dismiss() does not
        // fire the cancel listener, so backPressed runs once.
        dialogView.findViewById<TextView>(R.id.not_now).setOnClickListener {
            dialogRenewal.dismiss()
            vmAuth.backPressed()
        }
        // Runs when the dialog is cancelled, for example by the back key or a touch outside it,
        // and treats that the same as declining.
        dialogRenewal.setOnCancelListener {
            vmAuth.backPressed()
        }
        dialogRenewal.show()
    }

}
