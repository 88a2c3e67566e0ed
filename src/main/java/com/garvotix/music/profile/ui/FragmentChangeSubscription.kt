/*
 * Shows a screen for choosing among monthly, daily and add-on subscription plans taken from the
 * logged-in user's price list, and reports the chosen plan type to whoever set
 * subscriptionSelected. The price list is read once, when the fragment is constructed.
 * onViewCreated derives prices from it, shows only the cards whose plan exists, fills the header
 * hint and price texts, and wires the card clicks. Each select method restyles all three cards so
 * one looks highlighted, and the click listeners record the choice in selectedSub, which the
 * continue button hands to the callback. On the LIFECELL build, tapping the daily card also opens
 * a dialog whose main button moves the highlight back to the default card.
 */
package com.garvotix.music.profile.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.util.ThemeUtils
import kotlinx.android.synthetic.main.dialog_subscription_change.view.button_big
import kotlinx.android.synthetic.main.dialog_subscription_change.view.button_textview_small
import kotlinx.android.synthetic.main.fragment_change_subscription.*
import kotlinx.android.synthetic.main.fragment_change_subscription.view.*
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentChangeSubscription : Fragment(), KoinComponent {
    /**
     * Set by the host before the user presses continue; while it is null, pressing continue does
     * nothing.
     */
    var subscriptionSelected: ((subscriptionType: SubPriceType) -> Unit)? = null

    private val themeUtils: ThemeUtils by inject()
    private val prefs: Prefs by inject()

    /**
     * Stays UNKNOWN until a card is tapped. The default highlight in onViewCreated and the
     * dialog's reset call only the select methods, so continuing without a tap passes UNKNOWN.
     */
    private var selectedSub: SubPriceType = SubPriceType.UNKNOWN
    /**
     * Evaluated once at construction, before any view exists. It is null when there is no user or
     * no price list, and every lookup below then yields null or zero. Because the list is sorted
     * by subtype, find returns the first match in that order when several entries share a flag.
     */
    private val availableSubs = Auth.getUser()?.prices?.sortedBy { it.subtype }?.toList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Changes the soft input mode of the whole activity window, not only this fragment, and
        // nothing here restores the previous mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Reuses the fragment's existing view if it has one; otherwise it inflates without
        // attaching, since the framework attaches the returned view.
        return view ?: inflater.inflate(R.layout.fragment_change_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // A missing plan is priced as 0, so its price text still formats, e.g. "0" plus the
        // currency.
        val priceMonthly = availableSubs?.find { it.isMonthly }?.amount() ?: 0f
        val priceDaily = availableSubs?.find { it.isDaily }?.amount() ?: 0f

        val priceAddOn = availableSubs?.find { it.isAddOn }?.amount() ?: 0f
        // The add-on day count falls back to 0 the same way and only feeds the add-on price text
        // below.
        val daysAddOn = availableSubs?.find { it.isAddOn }?.forDays ?: 0

        val currency = getString(R.string.currency_name_sum)

        monthly_sub.title.text = getString(R.string.auth_subscription_monthly_title)
        daily_sub.title.text = getString(R.string.auth_subscription_daily_title)
        addon_sub.title.text = getString(R.string.sub_name_addon)

        // Cards are only ever made visible here, so hiding the cards of missing plans relies on
        // the layout's initial visibility.
        if (availableSubs?.find { it.isMonthly } != null) {
            monthly_sub.visibility = View.VISIBLE
        }
        if (availableSubs?.find { it.isDaily } != null) {
            daily_sub.visibility = View.VISIBLE
        }
        if (availableSubs?.find { it.isAddOn } != null) {
            addon_sub.visibility = View.VISIBLE
        }

        val currentSub = prefs.user?.currentPeriodTime.orEmpty()
        var hint: String
        // Matches the stored current plan name against each price's subtype. activeSub is the
        // matched amount, or null when nothing matches, which selects the generic active text.
        val activeSub = availableSubs?.find { it.subtype == currentSub }?.amount()
        if (activeSub != null) {
            // Monthly on LIFECELL shows both the monthly and daily prices, while other builds pass
            // only the active amount. Add-on gives no text, daily shows the active amount, and any
            // other matched type falls back to the generic description.
            hint = when (currentSub) {
                SubPriceType.MONTHLY.toString() -> {
                    when (BuildConfig.COMPANY) {
                        CompanyName.LIFECELL -> {
                            getString(
                                R.string.float_auth_sub_end_subtitle_monthly,
                                priceMonthly,
                                currency,
                                priceDaily,
                                currency
                            )
                        }
                        else -> {
                            getString(
                                R.string.float_auth_sub_end_subtitle_monthly,
                                activeSub,
                                currency
                            )
                        }
                    }
                }

                SubPriceType.ADDON.toString() -> {
                    ""
                }

                SubPriceType.DAILY.toString() -> {
                    getString(
                        R.string.float_auth_sub_end_subtitle_daily,
                        activeSub,
                        currency
                    )
                }
                else -> {
                    getString(R.string.user_profile_subscription_active_description)
                }
            }
        } else {
            hint = getString(R.string.user_profile_subscription_active_description)
        }

        // This hint lasts only until the default selection below runs: selectMonthly replaces the
        // title text, and selectDaily and selectAddOn hide the title.
        title.text = hint

        monthly_sub.percent.text = getString(R.string.subscription_cheaper)
        daily_sub.percent.text = getString(R.string.subscription_expensive)

        when (BuildConfig.COMPANY) {
            CompanyName.LIFECELL -> {
                monthly_sub.price.text = getString(
                    R.string.auth_lifecell_sub_monthly_price,
                    priceMonthly,
                    currency,
                    priceDaily,
                    currency
                )
                // Uses one decimal place here versus none in the else branch. For example, a daily
                // price of 1.5 shows as "1.5" here but "2" there, because the formatter rounds
                // half up. Both use the default locale's decimal separator.
                daily_sub.price.text = String.format("%.1f %s", priceDaily, currency)

                // Arguments are the add-on amount, currency, day count and day word, then the
                // currency and day word again, so the string resource must consume them in that
                // order.
                addon_sub.price.text = getString(
                    R.string.sub_addon_price,
                    priceAddOn,
                    currency,
                    daysAddOn,
                    getString(R.string.period_name_day),
                    currency,
                    getString(R.string.period_name_day)
                )
            }
            else -> {
                monthly_sub.price.text = String.format("%.0f %s", priceMonthly, currency)
                daily_sub.price.text = String.format("%.0f %s", priceDaily, currency)
            }
        }

        // Each card restyles first and then records the choice, so after a tap selectedSub matches
        // the highlighted card.
        addon_sub.setOnClickListener {
            selectAddOn()
            selectedSub = SubPriceType.ADDON
        }
        monthly_sub.setOnClickListener {
            selectMonthly()
            selectedSub = SubPriceType.MONTHLY
        }
        daily_sub.setOnClickListener {
            selectDaily()
            selectedSub = SubPriceType.DAILY
            // Only on LIFECELL does choosing daily open the dialog, and the daily choice is
            // already stored before it opens.
            if (BuildConfig.COMPANY == CompanyName.LIFECELL) {
                showDialog()
            }
        }

        // The default highlight is monthly if offered, else add-on, else daily, even when daily is
        // also missing. For example, a list with only daily and add-on highlights add-on.
        if (availableSubs?.find { it.isMonthly } != null) {
            selectMonthly()
        } else {
            if (availableSubs?.find { it.isAddOn } != null) {
                selectAddOn()
            } else {
                selectDaily()
            }
        }

        button_continue.setOnClickListener {
            // The callback receives whatever selectedSub holds, possibly UNKNOWN.
            subscriptionSelected?.invoke(selectedSub)
        }
    }

    /**
     * Highlights monthly and greys the other two cards. All three select methods set the same
     * properties on every card, so any one fully overrides the previous selection. Only this
     * method shows the title, filled with the savings text.
     */
    private fun selectMonthly() {
        title.visibility = View.VISIBLE
        title.text = getString(R.string.auth_sub_yu_will_save_new, getString(R.string.currency_name_sum))

        monthly_sub.icon.setImageResource(R.drawable.ic_subscription_monthly)
        // context!! throws if the fragment is detached, so these methods must only run while it is
        // attached, such as from view callbacks.
        monthly_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders_selected)
        monthly_sub.title.setTextColor(themeUtils.getColor(context!!, R.attr.text_color))
        monthly_sub.price.setTextColor(themeUtils.getColor(context!!, R.attr.text_color))
        monthly_sub.percent.setTextColor(themeUtils.getColor(context!!, R.attr.colorAccent))

        daily_sub.icon.setImageResource(R.drawable.ic_subscription_daily_unselected)
        daily_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        daily_sub.title.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        daily_sub.price.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        daily_sub.percent.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        addon_sub.icon.setImageResource(R.drawable.ic_subscription_addon_unselected)
        addon_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        addon_sub.title.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        addon_sub.price.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        addon_sub.percent.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
    }

    private fun selectDaily() {
        // INVISIBLE hides the title but keeps its layout space.
        title.visibility = View.INVISIBLE

        monthly_sub.icon.setImageResource(R.drawable.ic_subscription_monthly_unselected)
        monthly_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        monthly_sub.title.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        monthly_sub.price.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        monthly_sub.percent.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        daily_sub.icon.setImageResource(R.drawable.ic_subscription_daily)
        daily_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders_selected)
        daily_sub.title.setTextColor(themeUtils.getColor(context!!, R.attr.text_color))
        daily_sub.price.setTextColor(themeUtils.getColor(context!!, R.attr.text_color))
        daily_sub.percent.setTextColor(themeUtils.getColor(context!!, R.attr.colorAccent))

        addon_sub.icon.setImageResource(R.drawable.ic_subscription_addon_unselected)
        addon_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        addon_sub.title.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        addon_sub.price.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        addon_sub.percent.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
    }

    private fun selectAddOn() {
        // Same pattern as selectDaily, with the add-on card highlighted and the title hidden.
        title.visibility = View.INVISIBLE

        monthly_sub.icon.setImageResource(R.drawable.ic_subscription_monthly_unselected)
        monthly_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        monthly_sub.title.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        monthly_sub.price.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        monthly_sub.percent.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        daily_sub.icon.setImageResource(R.drawable.ic_subscription_daily_unselected)
        daily_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        daily_sub.title.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        daily_sub.price.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
        daily_sub.percent.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))

        addon_sub.icon.setImageResource(R.drawable.ic_subscription_addon)
        addon_sub.container_sub.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders_selected)
        addon_sub.title.setTextColor(themeUtils.getColor(context!!, R.attr.text_color))
        addon_sub.price.setTextColor(themeUtils.getColor(context!!, R.attr.text_color))
        addon_sub.percent.setTextColor(themeUtils.getColor(context!!, R.attr.colorAccent))
    }

    private fun showDialog() {
        // Uses the dark app style regardless of the current theme. The view is inflated with no
        // parent, so its root layout params are not applied.
        val builder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Dark))
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_change, null)

        builder.setView(dialogView)
        val dialog = builder.create()

        dialogView.title.text = getString(R.string.profile_subscription_change_title_wo_percent)

        // The small button gets a listener object constructed with the dialog.
        dialogView.button_textview_small.setOnClickListener(FragmentChangeSubscriptionShowDialogClosure(dialog))
        // Dismisses the dialog first, then reapplies the default highlight in the same order as
        // onViewCreated. selectedSub is left unchanged, so it stays DAILY from the tap that opened
        // the dialog.
        dialogView.button_big.setOnClickListener {
            dialog.dismiss()
            if (availableSubs?.find { it.isMonthly } != null) {
                selectMonthly()
            } else {
                if (availableSubs?.find { it.isAddOn } != null) {
                    selectAddOn()
                } else {
                    selectDaily()
                }
            }
        }

        dialog.show()
    }

    companion object {
        /**
         * Sets an empty arguments bundle. Callers must assign subscriptionSelected themselves, and
         * as a plain property it is reset to null if the framework recreates the fragment.
         */
        fun newInstance(): FragmentChangeSubscription {
            val args = Bundle()
            val fragment = FragmentChangeSubscription()
            fragment.arguments = args
            return fragment
        }
    }
}
