/*
 * Shows a subscription picker with up to three cards (monthly, daily, add-on), built from the
 * price list held in the shared VmAuth. It commits the user's choice back to VmAuth. onViewCreated
 * pulls the matching prices into monthlySub, dailySub and addonSub, fills texts and click
 * handlers, then picks the first highlighted card. Each highlight method restyles all three cards
 * and records the choice in selectedSub. The Next button, directly or through a confirmation
 * dialog, reads selectedSub and passes the matching price to vmAuth.selectSubscription. Several
 * texts, dialogs and formats differ by BuildConfig.COMPANY, so one layout serves more than one
 * build.
 */
package com.garvotix.music.auth.ui

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubPriceType.ADDON
import com.garvotix.music.core.data.legacy.entity.SubPriceType.DAILY
import com.garvotix.music.core.data.legacy.entity.SubPriceType.MONTHLY
import com.garvotix.music.core.data.legacy.entity.SubPriceType.UNKNOWN
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.RemoteConfig
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.util.ToastUtils
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Depends on Koin for the ViewModel and helpers; it must be attached to an activity that provides
 * the shared VmAuth.
 */
class FragmentAuthSubscription : Fragment(), KoinComponent {

    /**
     * sharedViewModel scopes VmAuth to the host activity, so the subscription list and previous
     * selection come from, and go back to, state other auth screens also see.
     */
    private val vmAuth: VmAuth by sharedViewModel()

    private val themeUtils: ThemeUtils by inject()
    private val nav: Navigation by inject()

    /**
     * Null until onViewCreated runs and stays null when no price of that kind exists; every card,
     * description and dialog branch below checks these three before using a price.
     */
    internal var monthlySub: SubPrice? = null
    internal var dailySub: SubPrice? = null
    internal var addonSub: SubPrice? = null

    /**
     * Only the highlight methods change this; selectSubAndGoToNextScreen reads it to decide which
     * price to submit, and UNKNOWN means nothing is picked yet.
     */
    private var selectedSub = UNKNOWN

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_subscription, container, false)
    }

    /**
     * The price fields must be filled before the configure calls, because they all read
     * monthlySub, dailySub and addonSub.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no subscriptions or no prices, all three fields stay null and the screen falls back
        // to the generic subtitle texts.
        val prices = vmAuth.subscriptions?.prices
        // firstOrNull keeps only the first price of each kind; any later duplicates of the same
        // kind are ignored.
        monthlySub = prices?.firstOrNull { it.isMonthly }
        dailySub = prices?.firstOrNull { it.isDaily }
        addonSub = prices?.firstOrNull { it.isAddOn }

        // configureChangeTextView may already highlight a card (daily by default, since
        // selectedSub is still UNKNOWN), and configureDescription writes a description; the
        // highlight chosen below runs last, so its card style and description text are what the
        // user finally sees.
        configureChangeTextView()
        configureDescription()
        configureNextButton()
        configureButtons()

        // Monthly wins only when the previous selection is the string MONTHLY, or when nothing was
        // selected before and a monthly price exists. Example: previous "DAILY" with monthly and
        // add-on present highlights the add-on; previous null with no monthly price highlights
        // add-on if present, else daily.
        when {
            vmAuth.selectedSubscription != SubPriceType.MONTHLY.toString() && (vmAuth.selectedSubscription != null || monthlySub == null) ->
                when {
                    addonSub != null -> highlightAddOn()
                    else -> highlightDaily()
                }
            else -> highlightMonthly()
        }
        setupTitleAndDescription()
    }

    /**
     * Runs after the cards are set up; the title and legal text are shown in one build and hidden
     * in all others, but their text is filled either way.
     */
    private fun setupTitleAndDescription(){
        if(BuildConfig.COMPANY == CompanyName.KCELL) {
            requireView().findViewById<TextView>(R.id.auth_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.description_textview).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.auth_title).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.description_textview).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.auth_title).text =
            getString(
                R.string.auth_welcome_template,
                getString(R.string.app_name)
            )

        // The consent text contains the rules text, which makeLink turns into a tappable span
        // coloured with the theme text colour.
        val consent = getString(R.string.auth_description)
        val rulesText = getString(R.string.auth_description_subscription_rules)
        val links =
            LinkTextViewHelper.Substitution(
                rulesText,
                themeUtils.getColor(requireContext(), R.attr.text_color)
            ) {
                // Tapping the rules part of the description calls nav.showServiceRules().
                nav.showServiceRules()
            }

        LinkTextViewHelper.makeLink(requireView().findViewById(R.id.description_textview), consent, arrayOf(links))
    }

    /**
     * Missing prices fall back to 0 and 0 days, so a card for an absent subscription still gets a
     * price string; whether that card is visible is decided in configureVisibilityAndHighlight.
     */
    private fun configureButtons() {
        val monthlyPrice = monthlySub?.amount() ?: 0F
        val dailyPrice = dailySub?.amount() ?: 0F
        val addOnPrice = addonSub?.amount() ?: 0F
        val addOnDays = addonSub?.forDays ?: 0
        val tenge = getString(R.string.currency_name_sum)
        // Each card is an included layout sharing the child ids title, price and percent, so each
        // lookup first finds the card and then the child within it.
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.title).text =
            getString(R.string.auth_subscription_monthly_title)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.title).text =
            getString(R.string.auth_subscription_daily_title)
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.title).text =
        getString(R.string.sub_name_addon)
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.percent).text =
            getString(R.string.subscription_cheaper)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.percent).text =
            getString(R.string.subscription_expensive)

        // The price text layout depends on the build: one company gets template strings and one
        // decimal for the daily price, every other build gets whole numbers from %.0f, e.g. 99.6
        // shows as 100 followed by the currency name.
        when(BuildConfig.COMPANY){
            CompanyName.LIFECELL -> {
                requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.price).text =
                    getString(
                        R.string.auth_lifecell_sub_monthly_price,
                        monthlyPrice,
                        tenge,
                        dailyPrice,
                        tenge
                    )
                // %.1f keeps one decimal, so a daily price of 2.5 renders as 2.5, then the
                // currency name, a slash and the day period name.
                requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.price).text =
                    "%.1f %s/%s".format(dailyPrice, tenge, getString(R.string.period_name_day))
                // The add-on template receives price, currency, day count and period name, plus
                // currency and period name again, in exactly this order to match its placeholders.
                requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.price).text =
                        getString(R.string.sub_addon_price, addOnPrice, tenge, addOnDays, getString(R.string.period_name_day),
                            tenge, getString(R.string.period_name_day)
                        )
            }
            else -> {
                // The add-on price text is not set in this branch.
                requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.price).text =
                    "%.0f %s".format(monthlyPrice, tenge)
                requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.price).text =
                    "%.0f %s".format(dailyPrice, tenge)
            }
        }

        // Card taps only change the highlight and selectedSub; nothing is submitted until the Next
        // button.
        requireView().findViewById<View>(R.id.monthly_sub).setOnClickListener {
            highlightMonthly()
        }

        requireView().findViewById<View>(R.id.daily_sub).setOnClickListener {
            highlightDaily()
            // In that build, picking daily opens a dialog whose main button moves the highlight
            // back to monthly or add-on.
            if(BuildConfig.COMPANY == CompanyName.LIFECELL) showDialog()
        }

        requireView().findViewById<View>(R.id.addon_sub).setOnClickListener {
            highlightAddOn()
        }
    }

    /**
     * Reveals only the cards that have a price and restores the highlight from selectedSub; it
     * only ever sets cards VISIBLE, never hides them.
     */
    private fun configureVisibilityAndHighlight(){
        monthlySub?.let { requireView().findViewById<View>(R.id.monthly_sub).visibility = View.VISIBLE }
        dailySub?.let { requireView().findViewById<View>(R.id.daily_sub).visibility = View.VISIBLE }
        addonSub?.let { requireView().findViewById<View>(R.id.addon_sub).visibility = View.VISIBLE }

        when (selectedSub) {
            MONTHLY -> highlightMonthly()
            DAILY -> highlightDaily()
            ADDON -> highlightAddOn()
            else -> highlightDaily()
        }
    }
    private fun configureChangeTextView(){
        // Copied once here; the click handler below checks this same snapshot, not the ViewModel's
        // current list.
        val currentSubs = vmAuth.subscriptions?.prices?.toList()
        // The "change" link is shown only when several subscriptions exist and none was stopped
        val isMultiple = !RemoteConfig.isNeedToShowSubscriptions &&
                (!currentSubs.isNullOrEmpty() && currentSubs.size > 1 && vmAuth.subscriptions?.status != SubStatusStatus.STOPPED_SUBSCRIPTION.value)
        if(isMultiple) requireView().findViewById<TextView>(R.id.change_textview).visibility = View.VISIBLE
        else {
            requireView().findViewById<TextView>(R.id.change_textview).visibility = View.GONE
            configureVisibilityAndHighlight()
        }
        // Tapping the link hides it and reveals the cards, provided the snapshot had any prices.
        requireView().findViewById<TextView>(R.id.change_textview).setOnClickListener {
            if(!currentSubs.isNullOrEmpty()){
                requireView().findViewById<TextView>(R.id.change_textview).visibility = View.GONE
                configureVisibilityAndHighlight()
            }
        }
    }

    /**
     * Sets the title and the text under the cards from the previous selection; the highlight done
     * later in onViewCreated overwrites this text.
     */
    private fun configureDescription() {
        // && binds tighter than ||, so this needs a daily price plus either a monthly or an add-on
        // price; with any other mix the description is simply hidden.
        if (monthlySub != null && dailySub != null || addonSub != null && dailySub != null) {
            val previouslySelected = vmAuth.selectedSubscription
            val tenge = getString(R.string.currency_name_sum)
            // For a stopped subscription the title asks the user to pick one and the description
            // is hidden; the when below can still set description text, but not its visibility.
            if(vmAuth.subscriptions?.status == SubStatusStatus.STOPPED_SUBSCRIPTION.value){
                requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.select_subscription)
                requireView().findViewById<TextView>(R.id.description).visibility = View.INVISIBLE
            }
            if(BuildConfig.COMPANY == CompanyName.LIFECELL) {
                requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.sub_select_sub)
            }
            // The lambda is chosen once per build: one build passes monthly and daily prices with
            // the currency twice, others pass only the monthly price and currency.
            val setMonthly: () -> Unit = if(BuildConfig.COMPANY == CompanyName.LIFECELL){
                {requireView().findViewById<TextView>(R.id.description).text =
                    getString(
                        R.string.float_sub_selection_after_trial_monthly,
                        monthlySub!!.amount(),
                        tenge,
                        dailySub!!.amount(),
                        tenge
                    )
                }
            } else {
                {requireView().findViewById<TextView>(R.id.description).text =
                    getString(
                        R.string.float_sub_selection_after_trial_monthly,
                        monthlySub!!.amount(),
                        tenge
                    )
                }
            }

            // dailySub is known to be non-null here because of the outer check.
            val setDaily: () -> Unit = {
                requireView().findViewById<TextView>(R.id.description).text =
                    getString(R.string.float_sub_selection_after_trial_daily, dailySub!!.amount(), tenge)
            }
            // The add-on has no description, so the text view is hidden while keeping its space.
            val setAddOn: () -> Unit = {
                requireView().findViewById<TextView>(R.id.description).visibility = View.INVISIBLE
            }

            when {
                // A stored previous selection comes first; without one, monthly is preferred, then
                // add-on, then daily.
                previouslySelected == MONTHLY.toString() -> setMonthly.invoke()
                previouslySelected == DAILY.toString() -> setDaily.invoke()
                previouslySelected == ADDON.toString() -> setAddOn.invoke()
                monthlySub != null ->  setMonthly.invoke()
                addonSub != null ->  setAddOn.invoke()
                dailySub != null -> setDaily.invoke()
                previouslySelected == DAILY.toString() -> setDaily.invoke()
                else -> requireView().findViewById<TextView>(R.id.description).visibility = View.INVISIBLE
            }
        } else
            requireView().findViewById<TextView>(R.id.description).visibility = View.INVISIBLE
    }

    /**
     * Whether the user must confirm before committing depends on the remote flag
     * isSubConfirmationDialogEnabled.
     */
    private fun configureNextButton() {
        requireView().findViewById<Button>(R.id.next_button).setOnClickListener {
            if(RemoteConfig.isSubConfirmationDialogEnabled) showConfirmationDialog()
            else selectSubAndGoToNextScreen()
        }
    }

    /**
     * Selected styling means the filled icon, selected border, theme text colour for title and
     * price, and accent colour for the percent label; the other two cards get unselected icons,
     * plain borders and gray text.
     */
    private fun highlightMonthly() {
        val monthlyPrice: Float? = monthlySub?.amount()
        val dailyPrice: Float? = dailySub?.amount()

        // Made visible first because highlightAddOn and configureDescription may have hidden it.
        requireView().findViewById<TextView>(R.id.description).visibility = View.VISIBLE
        if (monthlyPrice == null) {
            requireView().findViewById<TextView>(R.id.description).setText(R.string.auth_sub_subtitle_monthly)
        } else {
            val tenge = this.getString(R.string.currency_name_sum)
            when {
                // Only that build with a daily price gets the comparison text; the same build
                // without a daily price falls back to the plain monthly subtitle.
                BuildConfig.COMPANY == CompanyName.LIFECELL && dailyPrice != null ->
                    requireView().findViewById<TextView>(R.id.description).text = getString(
                        R.string.float_sub_selection_after_trial_monthly,
                        monthlyPrice,
                        tenge,
                        dailyPrice,
                        tenge
                    )
                BuildConfig.COMPANY == CompanyName.LIFECELL ->
                    requireView().findViewById<TextView>(R.id.description).setText(R.string.auth_sub_subtitle_monthly)
                else -> requireView().findViewById<TextView>(R.id.description).text = getString(R.string.float_sub_selection_after_trial_monthly, monthlyPrice, tenge)
            }
        }
        // Recorded before the restyling, so selectedSub already reflects the choice even though
        // the views are updated afterwards.
        selectedSub = MONTHLY

        requireView().findViewById<View>(R.id.monthly_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_monthly)
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders_selected)
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.title).setTextColor(themeUtils.getColor(requireContext(), R.attr.text_color))
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.price).setTextColor(themeUtils.getColor(requireContext(), R.attr.text_color))
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.percent).setTextColor(themeUtils.getColor(requireContext(), R.attr.colorAccent))

        requireView().findViewById<View>(R.id.daily_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_daily_unselected)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.title).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.price).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.percent).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        requireView().findViewById<View>(R.id.addon_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_addon_unselected)
        requireView().findViewById<View>(R.id.addon_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders)
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.title).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.price).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.percent).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
    }

    /**
     * Mirror of highlightMonthly with daily as the selected card; with no daily price it shows the
     * plain daily subtitle.
     */
    private fun highlightDaily() {
        val dailyPrice: Float? = dailySub?.amount()
        requireView().findViewById<TextView>(R.id.description).visibility = View.VISIBLE
        if (dailyPrice == null) {
            requireView().findViewById<TextView>(R.id.description).setText(R.string.auth_sub_subtitle_daily)
        } else {
            val tenge = this.getString(R.string.currency_name_sum)
            // The template is fetched raw and filled with String.format, with price and currency
            // in that order.
            requireView().findViewById<TextView>(R.id.description).text =
                getString(R.string.float_sub_selection_after_trial_daily).format(dailyPrice, tenge)
        }
        selectedSub = DAILY

        requireView().findViewById<View>(R.id.monthly_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_monthly_unselected)
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders)
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.title).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.price).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.percent).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        requireView().findViewById<View>(R.id.daily_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_daily)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders_selected)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.title).setTextColor(themeUtils.getColor(requireContext(), R.attr.text_color))
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.price).setTextColor(themeUtils.getColor(requireContext(), R.attr.text_color))
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.percent).setTextColor(themeUtils.getColor(requireContext(), R.attr.colorAccent))

        requireView().findViewById<View>(R.id.addon_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_addon_unselected)
        requireView().findViewById<View>(R.id.addon_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders)
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.title).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.price).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.percent).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
    }

    /**
     * Selects the add-on card; when an add-on price exists the description is hidden, since that
     * card's price text carries its details.
     */
    private fun highlightAddOn() {
        val addOnPrice: Float? = addonSub?.amount()
        if (addOnPrice == null) {
            requireView().findViewById<TextView>(R.id.description).setText(R.string.auth_sub_subtitle_daily)
        } else {
            requireView().findViewById<TextView>(R.id.description).visibility = View.INVISIBLE
        }
        selectedSub = ADDON

        requireView().findViewById<View>(R.id.monthly_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_monthly_unselected)
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders)
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.title).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.price).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.monthly_sub).findViewById<TextView>(R.id.percent).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        requireView().findViewById<View>(R.id.daily_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_daily_unselected)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders)
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.title).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.price).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        requireView().findViewById<View>(R.id.daily_sub).findViewById<TextView>(R.id.percent).setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        requireView().findViewById<View>(R.id.addon_sub).findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_subscription_addon)
        requireView().findViewById<View>(R.id.addon_sub).findViewById<LinearLayout>(R.id.container_sub).background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders_selected)
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.title).setTextColor(themeUtils.getColor(requireContext(), R.attr.text_color))
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.price).setTextColor(themeUtils.getColor(requireContext(), R.attr.text_color))
        requireView().findViewById<View>(R.id.addon_sub).findViewById<TextView>(R.id.percent).setTextColor(themeUtils.getColor(requireContext(), R.attr.colorAccent))
    }

    /**
     * Built on an activity context wrapped in the BottomSheetDialog style and given a transparent
     * window background, so only the inflated layout's own shape shows.
     */
    private fun showDialog() {
        val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.BottomSheetDialog))
        val dialogWrappedLayout: View = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_change, null)
        dialogBuilder.setView(dialogWrappedLayout)

        val alertDialog = dialogBuilder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogWrappedLayout.findViewById<TextView>(R.id.title).text = getString(R.string.profile_subscription_change_title_wo_percent)

        // The small text button gets its handler from FragmentAuthSubscriptionShowDialogClosure,
        // which receives the dialog.
        dialogWrappedLayout.findViewById<TextView>(R.id.button_textview_small).setOnClickListener(FragmentAuthSubscriptionShowDialogClosure(alertDialog))
        // The main button dismisses the dialog and moves the highlight away from daily: to monthly
        // if present, else add-on, else back to daily.
        dialogWrappedLayout.findViewById<Button>(R.id.button_big).setOnClickListener {
            alertDialog.dismiss()
            when {
                monthlySub != null -> highlightMonthly()
                addonSub != null -> highlightAddOn()
                else -> highlightDaily()
            }
        }

        alertDialog.show()
    }

    /**
     * Reuses the same dialog layout as showDialog but replaces its title and both button texts
     * with confirmation wording.
     */
    private fun showConfirmationDialog() {
        val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.BottomSheetDialog))
        val dialogWrappedLayout: View = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_change, null)
        dialogBuilder.setView(dialogWrappedLayout)

        val alertDialog = dialogBuilder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogWrappedLayout.findViewById<TextView>(R.id.title).text = getString(R.string.subscription_activation_confirm)
        dialogWrappedLayout.findViewById<Button>(R.id.button_big).setText(R.string.profile_subscription_yes_i_want)
        dialogWrappedLayout.findViewById<TextView>(R.id.button_textview_small).setText(R.string.not_now)

        // Commits the selection before dismissing; the small button's handler comes from
        // FragmentAuthSubscriptionShowConfirmationDialogClosure2.
        dialogWrappedLayout.findViewById<Button>(R.id.button_big).setOnClickListener {
            selectSubAndGoToNextScreen()
            alertDialog.dismiss()
        }
        dialogWrappedLayout.findViewById<TextView>(R.id.button_textview_small).setOnClickListener(FragmentAuthSubscriptionShowConfirmationDialogClosure2(alertDialog))

        alertDialog.show()
    }

    /**
     * Maps the highlighted card to its price. With selectedSub UNKNOWN the else branch returns
     * early and nothing is submitted. The price passed may be null when a card was highlighted
     * without a price of that kind, e.g. daily highlighted by default with no daily price.
     */
    private fun selectSubAndGoToNextScreen() {
        val sub = when (selectedSub) {
            ADDON -> addonSub
            MONTHLY -> monthlySub
            DAILY -> dailySub
            else -> return
        }
        if (selectedSub != UNKNOWN) {
            vmAuth.selectSubscription(sub, true)
        } else {
            ToastUtils.showToastBasedOnTheme(requireContext(), arrayListOf(getString(R.string.select_subscription)), 0)
        }
    }

    companion object {
        /**
         * Arguments are set to an empty Bundle; the fragment reads nothing from them and takes all
         * its data from the shared VmAuth.
         */
        fun newInstance(): FragmentAuthSubscription {
            return FragmentAuthSubscription().apply { arguments = Bundle() }
        }
    }
}
