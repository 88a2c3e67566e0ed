/*
 * Renders the user profile screen: sign-in state, masked phone number, subscription status and
 * actions, language, offline and theme switches, and app version. onViewCreated wires the click
 * listeners and observes LiveData from the activity-shared view model. When authentication
 * changes, setUserInfo toggles the sign-in-only views and then calls setSubscriptionInfo. That
 * method reads the current subscription pair, period type and price list from the view model and
 * passes them to three configure methods, which set the status label and icon, the description
 * text, and the renew or change buttons. Trial state comes from getTrialSec, which compares the
 * view model's trial end with the current clock.
 */
package com.garvotix.music.profile.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus
import com.garvotix.music.core.data.legacy.entity.SubStatusType
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.AppUpdater
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.PhoneChecker
import com.garvotix.music.core.util.RemoteConfig
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.profile.vm.VmFragmentUserProfile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.dialog_subscription_cannot_renew.view.*
import kotlinx.android.synthetic.main.fragment_user_profile.view.*

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

import timber.log.Timber

/**
 * Every view lookup goes through requireView(), so these methods may only run while the fragment
 * has a view, that is between onViewCreated and the view's destruction.
 */
class FragmentUserProfile : Fragment() {
    companion object {
        /**
         * Attaches an empty Bundle so that arguments is non-null for the new fragment, even though
         * no keys are put in it.
         */
        fun newInstance() = FragmentUserProfile().apply {
            val args = Bundle()
            arguments = args
        }
    }
    /**
     * Pairs a label shown in header_textview with the value that is compared against
     * prefs.heHeaderToAdd.
     */
    inner class HEPhoneHashPair(val phone: String, val hash: String)

    /**
     * sharedViewModel scopes the view model to the host activity, so this fragment and other
     * fragments of the same activity get the same instance.
     */
    internal val vm: VmFragmentUserProfile by sharedViewModel()
    internal val prefs: Prefs by inject()
    private val themeUtils: ThemeUtils by inject()
    private val networkUtils: NetworkUtils by inject()
    private val internetModeUtils: InternetModeUtils by inject()

    /**
     * Time in epoch milliseconds of the last accepted renew click; starting at 0 means the first
     * click always passes the check.
     */
    private var lastRenewButtonClickTimestamp = 0L
    /**
     * Debounce window for the renew button: after an accepted click at 10000 ms, the next click is
     * accepted only when the clock is past 13000 ms.
     */
    private val RENEW_BUTTON_CLICKABLE_PERIOD_MS = 3000L
    /**
     * Set to true once the view is built and again each time the view model reports a refreshed
     * subscription status.
     */
    internal var subscriptionIsSelectable = false


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_user_profile, container, false)
        return view
    }

    @SuppressLint("SetTextI18n", "InflateParams", "ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These listener objects take the fragment itself, so they can reach its view model and
        // prefs through the internal fields.
        requireView().subscription_change.setOnClickListener(FragmentUserProfileOnViewCreatedClosure(this))

        requireView().logout_button.setOnClickListener(FragmentUserProfileOnViewCreatedClosure2(this))


        // The update row shows if either the in-memory updater flag or the stored preference says
        // an update is ready.
        if (AppUpdater.isUpdateAvailable || prefs.updateInstallAvailable) {
            requireView().version_update.visibility = View.VISIBLE
        } else {
            requireView().version_update.visibility = View.GONE
        }
        // Delegates the update check to AppUpdater and passes the host activity.
        requireView().version_update.setOnClickListener { AppUpdater.checkUpdate(false, activity as Activity, 0) }

        requireView().login_button.setOnClickListener {
            // The helper returns true when it has shown its internet-mode toast, and in that case
            // login is skipped.
            if (!internetModeUtils.showInternetModeToastIfNeed()) {
                vm.login()
            }
        }

        // Shows the display name of the language code that the view model reports.
        requireView().language_textview.text = languageToPresent(vm.language())
        requireView().change_language_button.setOnClickListener(FragmentUserProfileOnViewCreatedClosure5(this, view))

        // The header-testing controls exist only in builds where BuildConfig.TEST_HE is set;
        // otherwise add_header_button keeps its layout visibility.
        if (BuildConfig.TEST_HE) {
            requireView().add_header_button.visibility = View.VISIBLE

            // The first two entries are present in every flavor; the following entries depend on
            // the build's company flavor.
            val list = arrayListOf<HEPhoneHashPair>()
            list.add(HEPhoneHashPair("Don't add", ""))
            list.add(HEPhoneHashPair("Not valid", "123456"))

            // The DEVELOP flavor gets the union of the other two flavors' entries; any other
            // flavor keeps only the two fixed entries.
            when (BuildConfig.COMPANY) {
                CompanyName.BEELINE -> {
                    list.add(HEPhoneHashPair("998900000001", "tGzXgQY8TTAeToyo"))
                    list.add(HEPhoneHashPair("998900000002", "tGrUrs51QE2jMspz"))
                }
                CompanyName.KCELL -> {
                    list.add(HEPhoneHashPair("77700000001", "RitV8ttxR+rBuA=="))
                    list.add(HEPhoneHashPair("77700000002", "RizW4favKyYUnnO3J"))
                }
                CompanyName.DEVELOP -> {
                    list.add(HEPhoneHashPair("77700000001", "RitV8ttxR+rBuA=="))
                    list.add(HEPhoneHashPair("77700000002", "RizW4favKyYUnnO3J"))
                    list.add(HEPhoneHashPair("998900000001", "tGzXgQY8TTAeToyo"))
                    list.add(HEPhoneHashPair("998900000002", "tGrUrs51QE2jMspz"))
                }
                else -> {}
            }

            // Shows the label of the first entry whose value equals the stored preference, or
            // "empty" when no entry matches.
            requireView().header_textview.text = list.firstOrNull { it.hash == prefs.heHeaderToAdd }?.phone ?: "empty"
            requireView().add_header_button.setOnClickListener(FragmentUserProfileOnViewCreatedClosure7(this, list))
        }

        requireView().select_genres_button.setOnClickListener {
            vm.selectGenres()
        }

        // The switch starts from the stored preference before its listener is attached, so this
        // initial assignment does not fire the listener.
        requireView().offline_switch.isChecked = prefs.isOffline

        requireView().offline_switch.setOnCheckedChangeListener { _, _ ->
            if (requireView().offline_switch.isPressed) {
                // isPressed is true only for a user touch, so only a user touch flips the stored
                // offline flag.
                prefs.isOffline = !prefs.isOffline
            } else {
                // Any change that is not a user touch is reverted to the stored value. For
                // example, if the preference is false and the switch is checked in code, the
                // switch is reset to false; that reset fires the listener again, but now the
                // values match and the chain stops.
                if (requireView().offline_switch.isChecked != prefs.isOffline) {
                    requireView().offline_switch.isChecked = prefs.isOffline
                }
            }
        }

        // region Theme

        requireView().theme_switch.isChecked = prefs.theme == "dark"

        // The theme switch was set from prefs.theme just above, before this listener is attached.
        requireView().theme_switch.setOnCheckedChangeListener(FragmentUserProfileOnViewCreatedClosure10(this))

        // Only the exact value "light" selects the light divider; any other theme string gets the
        // dark one.
        if (prefs.theme == "light") {
            requireView().profile_layout.dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_light)
        } else {
            requireView().profile_layout.dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_dark)
        }

        // The text colour is resolved from the current theme's text_color attribute, so both
        // switches follow the active theme.
        val color = themeUtils.getColor(view.context, R.attr.text_color)
        requireView().theme_switch.setTextColor(color)
        requireView().offline_switch.setTextColor(color)


        // The observed value itself is ignored; setUserInfo re-reads the phone from the view model
        // to decide whether the user is signed in.
        vm.isAuthenticated().observe(viewLifecycleOwner, Observer {
            setUserInfo()
        })

        // Only an explicit true opens the dialog; false and null values are ignored.
        vm.showCannotRenewSubscription().observe(this.viewLifecycleOwner,Observer{
            if (it == true) {
                showCannotRenew()
            }
        })

        // When a refresh is flagged, the subscription views are redrawn first and only then is the
        // view model told the update has been handled. After that, selection is re-enabled and the
        // progress bar is hidden.
        vm.getSubStatusNeedUpdate().observe(viewLifecycleOwner, Observer {
            if (it) {
                setSubscriptionInfo()
                vm.subscriptionStatusUpdated()
                subscriptionIsSelectable = true
                requireView().change_subscription_progressbar.visibility = View.GONE
            }
        })

        // Selection starts enabled and does not wait for the first status update.
        subscriptionIsSelectable = true

        requireView().about_button.setOnClickListener { vm.showAbout() }

        requireView().feedback_button.setOnClickListener { vm.showFeedback() }

        requireView().extra_settings_button.setOnClickListener { vm.showExtraSettings() }

        requireView().toolbar.setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        // Back navigation on the toolbar goes through the activity's normal back handling.
        requireView().toolbar.setNavigationOnClickListener { activity?.onBackPressed() }


        // Shows the version name followed by the version code in parentheses.
        requireView().version_text.text = String.format("%s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        // region Player
        vm.getPlayerState()
            .observe(viewLifecycleOwner, Observer<PlayerState> { state: PlayerState? ->
                if (state == null) return@Observer
                // The stub copies the activity's player view visibility, so the content can leave
                // room for the player; it falls back to GONE when that view is absent.
                requireView().player_stub.setVisibility(
                    activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE
                )
            })
        // Also applied once right away, so the stub is correct before the first player state
        // arrives.
        requireView().player_stub.visibility =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE

        // The difference newscroll - oldscroll is positive when scrolling down and negative when
        // scrolling up, and networkUtils gets that signed delta.
        requireView().scrollview.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->

            val oldscroll = oldScrollY
            val newscroll = scrollY

            networkUtils.showInternetModeMessage(newscroll - oldscroll)

        })

        // The counter lives in the listener's closure for this view and is never reset, so from
        // the tenth tap on every tap shows the build info toast.
        var tapCounter = 0
        requireView().version_text.setOnClickListener {
            if(++tapCounter >= 10) {
                Toast.makeText(requireContext(), "Branch: 2ecdee47\nBuild timestamp: 2021-12-24 06:01:18", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each entry from availableLanguages is indexed as [code, display name]: the entry whose
     * element 0 equals lang supplies element 1, and "Undefined" is returned when none matches.
     */
    private fun languageToPresent(lang: String): String {
        return FlavorConstants.availableLanguages(requireContext()).firstOrNull { it[0] == lang }?.get(1) ?: "Undefined"
    }

    /**
     * Shows or hides the sign-in-dependent views, formats the phone number and then refreshes the
     * subscription section.
     */
    private fun setUserInfo() {
        val phone = vm.phone()
        // Sign-in state is taken only from whether the view model returns a phone number.
        val isAuth = phone != null
        val visibility = if (isAuth) View.VISIBLE else View.GONE
        arrayOf(
                requireView().user_phone_textview,
                requireView().logout_container,
                requireView().subscription_container,
                requireView().offline_switch_description,
                requireView().select_genres_button
        ).forEach { it.visibility = visibility }

        // The login button is the inverse of the signed-in views.
        requireView().login_button.visibility = if (isAuth) View.GONE else View.VISIBLE

        phone?.let {
            var mask = PhoneChecker.getMask()
            // Each digit replaces the next remaining 'X' in the mask, and any unused X's are then
            // removed. For example, the mask "+X (XX) XX" with phone "123" becomes "+1 (23) "
            // after the replacements and the removal. If the phone has more digits than the mask
            // has X's, the extra digits are dropped because replaceFirst finds no X.
            for (n in it.indices) mask = mask.replaceFirst('X', it[n])
            requireView().user_phone_textview.text = mask.replace("X", "")
        }
            ?: let { requireView().user_phone_textview.text = "" }

        // The management button needs both the remote config flag and a signed-in state from Auth.
        if (RemoteConfig.isSubscriptionManagementVisible && Auth.isAuth()) {
            requireView().subscription_management_button.visibility = View.VISIBLE
        } else {
            requireView().subscription_management_button.visibility = View.GONE
        }

        // Re-set on every setUserInfo call; the new listener replaces the old one.
        requireView().subscription_management_button.setOnClickListener {
            vm.showSubscriptionManagement()
        }

        // Called last, so every authentication change also redraws the subscription section.
        setSubscriptionInfo()
    }

    /**
     * Redraws the whole subscription block from the view model's current state; it is called both
     * after sign-in changes and when a status refresh is flagged.
     */
    private fun setSubscriptionInfo() {
        val subPrices: List<SubPrice>? = vm.availableSubscriptions()
        // These three views are hidden first, so text from an earlier status does not remain when
        // the branches below do not touch them.
        requireView().subscription_trial_textview.visibility = View.GONE
        requireView().subscription_stopped_description.visibility = View.GONE
        requireView().subscription_send_ussd.visibility = View.GONE
        val currentSubPeriod = vm.currentSubPeriodType()
        val subscription = vm.currentSubscription()
        // currentSubscription returns a Pair whose first is the type and second is the status.
        val subStatus = subscription.second
        val subType = subscription.first
        // The period type is a String, so it is compared with the enum constant's toString()
        // rather than with the enum itself.
        val subscriptionIsMonthly = currentSubPeriod == SubPriceType.MONTHLY.toString()
        val monthlySubPrice = subPrices?.firstOrNull { it.isMonthly }?.amount()
        val subsIsAddOn = currentSubPeriod == SubPriceType.ADDON.toString()
        val addOnSubPrice = subPrices?.firstOrNull { it.isAddOn }?.amount()
        // The three configure methods set separate views and can run in any order; the when below
        // then adds trial and stopped details on top.
        configureYourActiveSubscription(subStatus, subType, currentSubPeriod)
        configureCurrentSubscriptionDescriptionText(subStatus, subType, subPrices)
        configureSubscriptionChangeButton(subStatus, subType, subPrices,
                subscriptionIsMonthly, monthlySubPrice,
                subsIsAddOn, addOnSubPrice)
        when (subStatus) {
            SubStatusStatus.ACTIVE_SUBSCRIPTION -> {
                when (subType) {
                    SubStatusType.STANDARD -> {
                        // A positive trial remainder shows the debit date, formatted from the
                        // trial end in milliseconds using the device's default locale.
                        if (getTrialSec() > 0) {
                            val date = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                                    .format(Date(vm.trialEnd()))
                            val trialText = getString(R.string.profile_subscription_date_of_debit) + " " + date
                            requireView().subscription_trial_textview.text = trialText
                            requireView().subscription_trial_textview.visibility = View.VISIBLE
                        } else {
                            requireView().subscription_trial_textview.visibility = View.GONE
                        }
                        // The USSD hint is shown only for these two flavors, and only when the
                        // remote-config management button is hidden.
                        if ((BuildConfig.COMPANY == CompanyName.BEELINE || BuildConfig.COMPANY == CompanyName.LIFECELL) &&
                            !RemoteConfig.isSubscriptionManagementVisible) {
                            requireView().subscription_send_ussd.visibility = View.VISIBLE
                        }
                    }
                    else -> {}
                }
            }
            // A suspension for lack of money and a stopped subscription show the same replenish
            // message.
            SubStatusStatus.SUSPEND_SUBSCRIPTION_NO_MONEY -> {
                requireView().subscription_stopped_description.setText(R.string.profile_subscription_replenish_your_account)
                requireView().subscription_stopped_description.visibility = View.VISIBLE
                requireView().subscription_trial_textview.visibility = View.GONE
            }
            SubStatusStatus.STOPPED_SUBSCRIPTION -> {
                requireView().subscription_stopped_description.setText(R.string.profile_subscription_replenish_your_account)
                requireView().subscription_stopped_description.visibility = View.VISIBLE
                requireView().subscription_trial_textview.visibility = View.GONE
            }
            // With no subscription nothing is added; the views hidden at the top stay hidden.
            SubStatusStatus.NO_SUBSCRIPTION -> Unit
        }
    }

    /**
     * Picks the status label and icon in priority order: no subscription hides both; any
     * non-active status shows suspended; then bundle (with a flavor-specific string); then trial;
     * then the period type.
     */
    private fun configureYourActiveSubscription(
            subStatus: SubStatusStatus,
            subType: SubStatusType,
            currentSubPeriod: String?
    ) {
        if (subStatus == SubStatusStatus.NO_SUBSCRIPTION) {
            requireView().your_active_subscription_textview.visibility = View.GONE
            requireView().subscription_status_icon.visibility = View.GONE
            return
        }
        requireView().your_active_subscription_textview.visibility = View.VISIBLE
        requireView().subscription_status_icon.visibility = View.VISIBLE
        if (subStatus != SubStatusStatus.ACTIVE_SUBSCRIPTION) {
            requireView().your_active_subscription_textview.setText(R.string.user_profile_subscription_suspended)
            requireView().subscription_status_icon.setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_stopped)
            )
        } else {
            // This flavor has its own bundle string; every other flavor falls through to the
            // generic bundle title below.
            if (BuildConfig.COMPANY == CompanyName.KCELL  && subType == SubStatusType.BUNDLE) {
                requireView().your_active_subscription_textview.setText(R.string.profile_your_active_is_bundle)
                requireView().subscription_status_icon.setImageDrawable(
                        AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_daily)
                )
            }
            else if (subType == SubStatusType.BUNDLE) {
                requireView().your_active_subscription_textview.setText(R.string.sub_bundle_settings_title)
                requireView().subscription_status_icon.setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_daily)
                )
            }
            else if (getTrialSec() > 0) {
                requireView().your_active_subscription_textview.setText(R.string.profile_your_subcription_free)
                requireView().subscription_status_icon.setImageDrawable(
                        AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_trial)
                )
            } else {
                // Logs the raw period string when the label falls to the period-based branches.
                Timber.d("TAG_SUBS_1: $currentSubPeriod")
                if (currentSubPeriod == SubPriceType.MONTHLY.toString()) {
                    requireView().your_active_subscription_textview.setText(R.string.profile_your_active_is_monthly)
                    requireView().subscription_status_icon.setImageDrawable(
                            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_monthly)
                    )
                } else if (currentSubPeriod == SubPriceType.DAILY.toString()) {
                    requireView().your_active_subscription_textview.setText(R.string.profile_your_active_is_daily)
                    requireView().subscription_status_icon.setImageDrawable(
                            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_daily)
                    )
                } else if (currentSubPeriod == SubPriceType.ADDON.toString()) {
                    requireView().your_active_subscription_textview.setText(R.string.profile_your_active_is_daily)
                    requireView().subscription_status_icon.setImageDrawable(
                            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_addon)
                    )
                } else {
                    requireView().your_active_subscription_textview.setText(R.string.profile_your_subscription_is_active)
                    requireView().subscription_status_icon.setImageDrawable(
                            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_subscription_daily)
                    )
                }
            }
        }
    }

    /**
     * Fills subscription_description_textview for active subscriptions only, choosing the string
     * from the subscription type and the available prices.
     */
    private fun configureCurrentSubscriptionDescriptionText(
            subStatus: SubStatusStatus,
            subType: SubStatusType,
            availableSubs: List<SubPrice>?
    ) {
        // A null or blank description hides the text view instead of showing an empty line.
        val setTextAndVisibility = { description: String? ->
            if (description.isNullOrBlank()) {
                requireView().subscription_description_textview.visibility = View.GONE
            } else {
                requireView().subscription_description_textview.text = description
                requireView().subscription_description_textview.visibility = View.VISIBLE
            }
            Unit
        }
        // Any status other than active clears the description.
        if (subStatus != SubStatusStatus.ACTIVE_SUBSCRIPTION) {
            setTextAndVisibility(null)
            return
        }
        val description: String? = when (subType) {
            SubStatusType.STANDARD -> {
                var descriptionTemp: String? = null
                val currentSubType = vm.currentSubPeriodType()
                val monthlySubPrice = availableSubs?.firstOrNull { it.isMonthly }?.amount()
                // The daily price defaults to 0f when no daily offer exists, while the monthly
                // price stays nullable.
                val dailySubPrice = availableSubs?.firstOrNull { it.isDaily }?.amount() ?: 0f
                val addOnSubPrice = availableSubs?.firstOrNull { it.isAddOn }
                val currency = requireContext().getString(R.string.currency_name_sum)
                // The price is looked up by matching the entry's subtype to the current period
                // string; when nothing matches, the generic active text below is used.
                val currentSubPrice = availableSubs?.firstOrNull { it.subtype == currentSubType }?.amount()
                if (currentSubPrice != null) {
                    when (currentSubType) {
                        // A monthly subscription chooses the after-trial text while the trial
                        // lasts; otherwise LIFECELL gets the text with both the monthly and the
                        // daily price, and other flavors get the text with the current price.
                        SubPriceType.MONTHLY.toString() ->
                            when {
                                getTrialSec() > 0 -> {
                                    descriptionTemp =
                                            if(BuildConfig.COMPANY == CompanyName.LIFECELL)
                                                getString(R.string.float_profile_subscription_after_the_end_monthly, monthlySubPrice, currency, dailySubPrice, currency)
                                            else
                                                getString(R.string.float_profile_subscription_after_the_end_monthly, currentSubPrice, currency)
                                }
                                BuildConfig.COMPANY == CompanyName.LIFECELL -> {
                                    descriptionTemp = getString(R.string.float_auth_sub_end_subtitle_monthly, monthlySubPrice, currency, dailySubPrice, currency)
                                }
                                else -> {
                                    descriptionTemp = getString(R.string.float_auth_sub_end_subtitle_monthly, currentSubPrice, currency)
                                }
                            }
                        // A daily subscription shows the savings text when a monthly offer exists,
                        // and otherwise the bare price. For example, a current price of 500f gives
                        // "500.0" followed by a space and the currency name.
                        SubPriceType.DAILY.toString() -> {
                            if (monthlySubPrice != null) {
                                descriptionTemp = getString(R.string.auth_sub_yu_will_save_new, currency)
                            } else
                                descriptionTemp = "$currentSubPrice $currency"
                        }
                        else -> Unit
                    }
                }
                // Used when no price matched or the period was neither monthly nor daily.
                descriptionTemp ?: getString(R.string.user_profile_subscription_active_description)
            }
            SubStatusType.BUNDLE -> {
                getString(R.string.settings_subscription_bundle_description)
            }
            SubStatusType.ADDON -> {
                // Passes the day count of the first add-on offer, which may be null if no add-on
                // is listed.
                getString(R.string.sub_addon_settings_title, availableSubs?.firstOrNull { it.isAddOn }?.forDays)
            }
            else -> null
        }
        setTextAndVisibility(description)
    }

    /**
     * Chooses between the renew button, the change link or neither, based on the status and on the
     * offers that can be switched to.
     */
    private fun configureSubscriptionChangeButton(
            subStatus: SubStatusStatus,
            subType: SubStatusType,
            availableSubs: List<SubPrice>?,
            subscriptionIsMonthly: Boolean,
            monthlySubPrice: Float?,
            subsIsAddOn: Boolean,
            addOnSubPrice: Float?
    ) {
        when (subStatus) {
            SubStatusStatus.SUSPEND_SUBSCRIPTION_NO_MONEY,
            SubStatusStatus.STOPPED_SUBSCRIPTION -> {
                requireView().subscription_change.visibility = View.GONE
                requireView().subscription_button_renew_text.setText(R.string.profile_subscription_renew)
                requireView().subscription_button_renew.visibility = View.VISIBLE
                requireView().subscription_button_renew.setOnClickListener {
                    val clickTime = System.currentTimeMillis()
                    // Accepts a click only when more than RENEW_BUTTON_CLICKABLE_PERIOD_MS have
                    // passed since the last accepted one, so rapid taps send a single status
                    // request.
                    if (lastRenewButtonClickTimestamp + RENEW_BUTTON_CLICKABLE_PERIOD_MS < clickTime) {
                        lastRenewButtonClickTimestamp = clickTime
                        // Asks the view model to refetch the subscription status with true as its
                        // argument.
                        vm.getSubscriptionStatus(true)
                    }
                }
            }
            SubStatusStatus.NO_SUBSCRIPTION -> {
                requireView().subscription_change.visibility = View.GONE
                requireView().subscription_button_renew.visibility = View.GONE
            }
            else -> {
                // A switch is offered only for standard or add-on subscriptions with at least two
                // priced offers; isNullOrEmpty also lets the compiler treat availableSubs as
                // non-null for the size check.
                if ((subType == SubStatusType.STANDARD || subType == SubStatusType.ADDON) &&
                        !availableSubs.isNullOrEmpty() && availableSubs.size > 1) {
                    // && binds tighter than ||. During a trial this is true when a monthly offer
                    // exists and the current period is not monthly, or when an add-on offer exists
                    // and the current period is not add-on. After the trial it is true whenever
                    // the period is neither monthly nor add-on. For example, a daily subscriber
                    // during a trial with a monthly price listed gets the save-on-subscription
                    // button.
                    val switchOnMonthly =
                            if (getTrialSec() > 0) {
                                !subscriptionIsMonthly && monthlySubPrice != null ||
                                        !subsIsAddOn && addOnSubPrice != null
                            } else {
                                !subscriptionIsMonthly && !subsIsAddOn
                            }
                    val offerToPrepay = !switchOnMonthly
                    when {
                        switchOnMonthly -> {
                            requireView().subscription_button_renew_text.text = getString(R.string.profile_subscription_save_on_subscription)
                            requireView().subscription_button_renew.visibility = View.VISIBLE
                            requireView().subscription_button_renew.setOnClickListener {
                                showBottomDialogActivate()
                            }
                            requireView().subscription_change.visibility = View.GONE
                        }
                        offerToPrepay -> {
                            requireView().subscription_button_renew.visibility = View.GONE
                            requireView().subscription_change.visibility = View.VISIBLE
                        }
                        else -> {
                            requireView().subscription_button_renew.visibility = View.GONE
                            requireView().subscription_change.visibility = View.GONE
                        }
                    }
                } else {
                    requireView().subscription_change.visibility = View.GONE
                    requireView().subscription_button_renew.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Seconds left until the view model's trial end, and negative once it has passed. Integer
     * division truncates toward zero, so 999 ms left gives 0, which callers treat as no trial.
     */
    private fun getTrialSec(): Long {
        return (vm.trialEnd() - Date().time) / 1000
    }

    /**
     * Shows the activation bottom sheet through the host activity's fragment manager; nothing
     * happens if the fragment has no activity.
     */
    private fun showBottomDialogActivate() {
        activity?.let {
            it.supportFragmentManager?.let {
                val dialog = ActivateSubscriptionBottomSheetDialogFragment()
                dialog.show(it, dialog.getTag())
            }
        }
    }

    /**
     * Builds the cannot-renew dialog from scratch on each call. The dialog is themed with
     * AppTheme_Dark through a ContextThemeWrapper, and its layout is inflated without a parent
     * because AlertDialog supplies the container.
     */
    private fun showCannotRenew() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Dark))
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_cannot_renew, null)
        builder.setView(dialogView)
        val dialog = builder.create()

        // The span runs from 0 to the full length, so the whole label is underlined.
        val button = SpannableString(getString(R.string.profile_subscription_other_payment_methods))
        button.setSpan(UnderlineSpan(), 0, button.length, 0)

        dialogView.tv_other_methods.apply {
            // The other-payment-methods link is shown only for the listed flavors; for the rest
            // its view is hidden.
            if (BuildConfig.COMPANY in listOf(
                    CompanyName.KCELL,
                    CompanyName.BEELINE,
                    CompanyName.TCELL,
                    CompanyName.LIFECELL,
                    CompanyName.MOBIUZ
                )
            ) {
                text = button
                setOnClickListener {

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(FlavorConstants.otherPaymentMethods)
                    // If no app can open the link, ActivityNotFoundException is caught and the
                    // dialog stays open.
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                    }
                }
            } else
                visibility = View.GONE
        }



        // The already-paid action uses the theme's accent colour, and its listener receives the
        // dialog object.
        dialogView.findViewById<TextView>(R.id.tv_already_paid).apply {
            setTextColor(themeUtils.getColor(this@FragmentUserProfile.context!!, R.attr.colorAccent))
            setOnClickListener(FragmentUserProfileShowCannotRenewClosure2(dialog))
        }

        dialogView.button_promised_payment.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed; the number is URI-encoded before "tel:" is prefixed.
            startActivity(
                Intent(Intent.ACTION_DIAL)
                    .apply {
                        data = Uri.parse("tel:" + Uri.encode(FlavorConstants.promisedPaymentNumber))
                    }
            )
        }

        dialogView.tv_promised_pay_rules.apply {
            // LinkTextViewHelper.makeLink takes the view, the conditions text and a click callback
            // that opens the rules page.
            LinkTextViewHelper.makeLink(
                this,
                this@FragmentUserProfile.context!!.getString(R.string.profile_subscription_according_to_conditions)
            ) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(FlavorConstants.promisedPaymentAboutLink)
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                }
            }
        }

        // Shown only after every view inside the dialog has been set up.
        dialog.show()
    }

}
