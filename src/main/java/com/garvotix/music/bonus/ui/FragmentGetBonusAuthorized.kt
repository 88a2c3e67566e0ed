/*
 * Shows the bonus screen for an authorized user: it sets the state of the get-bonus button, shows
 * a days-until-next-bonus label, and links the rules text to a web page. Starting state comes from
 * the bonus status saved in vmBonus.prefs and the current activation LiveData value. After that,
 * an observer on activationState keeps the button text, its enabled look and the progress bar in
 * step as activation runs. Tapping the button only calls vmBonus.activateBonus(); every later UI
 * change arrives through that observer.
 */
package com.garvotix.music.bonus.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner

import com.garvotix.music.R
import com.garvotix.music.bonus.vm.VmBonus
import com.garvotix.music.core.data.BonusState
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.util.ToastUtils

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModelByClass

class FragmentGetBonusAuthorized : Fragment() {

    /**
     * The ViewModel is scoped to the host activity, so fragments in the same activity share one
     * VmBonus and its activation state.
     */
    private val vmBonus by viewModelByClass(VmBonus::class, null, null, { activity as ViewModelStoreOwner })
    private val themeUtils by inject<ThemeUtils>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_get_bonus_authorized, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bonusState = vmBonus.prefs.bonusStatus
        val state = bonusState?.state
        val activationState = vmBonus.activationState().value
        // The button state is set here before the observer is attached. This keeps the button
        // correct even when activationState has no value yet.
        setButtonEnabled(bonusState?.state, activationState)
        when (state) {
            BonusState.AVAILABLE,
            BonusState.ACTIVE -> {
                val daysLeft = bonusState.daysLeft
                // A daysLeft of 0 is shown as 30. So from this call, setNextActivationInNDays
                // never hides the label through its n == 0 branch.
                setNextActivationInNDays(if (daysLeft == 0) 30 else daysLeft)
            }
            BonusState.PENDING -> requireView().findViewById<TextView>(R.id.bonus_date_for).setText(R.string.bonus_request_was_sent)
            else -> {}
        }
        val agreement1 = getString(R.string.bonus_continuing_you_agree_1)
        val agreement2 = getString(R.string.bonus_continuing_you_agree_2)
        val context = requireContext()
        // The block passed to makeLink opens the rules page with ACTION_VIEW, first over https,
        // then over http, then shows a themed error toast if both fail.
        LinkTextViewHelper.makeLink(context, requireView().findViewById(R.id.rules_textview), agreement1, agreement2) {
            val termsOfUseIntent = Intent(Intent.ACTION_VIEW)
            termsOfUseIntent.data = Uri.parse("https://music.operator.example/about/rules4g")
            try {
                // With activity null (fragment detached), the call is skipped without an
                // exception, so no fallback runs.
                activity?.startActivity(termsOfUseIntent)
            } catch (e: Exception) {
                // Retry over plain http when the https link can't be opened
                termsOfUseIntent.data = Uri.parse("http://music.operator.example/about/rules4g")
                try {
                    activity?.startActivity(termsOfUseIntent)
                } catch (e: Exception) {
                    ToastUtils.showToastBasedOnTheme(requireContext(), arrayListOf(getString(R.string.error_try_later)), Toast.LENGTH_LONG)
                }
            }
        }
        vmBonus.activationState().observe(viewLifecycleOwner, Observer <VmBonus.ActivationState> { state ->
            setButtonEnabled(vmBonus.prefs.bonusStatus?.state, vmBonus.activationState().value)
            when (state) {
                VmBonus.ActivationState.IN_PROGRESS -> {
                    requireView().findViewById<Button>(R.id.get_bonus_button).setText(R.string.profile_subscription_just_moment)
                    val button = requireView().findViewById<Button>(R.id.get_bonus_button)
                    // All-caps is turned off while the wait text is shown; the FAILED branch turns
                    // it back on for the normal title.
                    button.isAllCaps = false
                    requireView().findViewById<ProgressBar>(R.id.activate_progressbar).visibility = View.VISIBLE
                }
                VmBonus.ActivationState.FAILED -> {
                    requireView().findViewById<Button>(R.id.get_bonus_button).setText(R.string.bonus_banner_title)
                    val button = requireView().findViewById<Button>(R.id.get_bonus_button)
                    button.isAllCaps = true
                    requireView().findViewById<ProgressBar>(R.id.activate_progressbar).visibility = View.GONE
                }
                else -> {
                    // For SUCCESS or any other state, the button text is left as it is and only
                    // the progress bar is shown.
                    requireView().findViewById<ProgressBar>(R.id.activate_progressbar).visibility = View.VISIBLE
                }
            }
        })
        requireView().findViewById<Button>(R.id.get_bonus_button).setOnClickListener {
            vmBonus.activateBonus()
        }
    }

    /**
     * With n == 0, the label is hidden. Otherwise the count is formatted into the second template,
     * that result is put into the first template, and the inserted part is coloured with the theme
     * accent.
     */
    private fun setNextActivationInNDays(n: Int) {
        if (n == 0) {
            requireView().findViewById<TextView>(R.id.bonus_date_for).visibility = View.GONE
            return
        }
        val context = requireContext()
        val youCanActivateNextBonusIn1 = context.getString(R.string.bonus_you_can_activate_next_bonus_in_n_days_1)
        val youCanActivateNextBonusIn2 = context.getString(R.string.bonus_you_can_activate_next_bonus_in_n_days_2)
        // The day count is inserted at the "%s" placeholder and highlighted there
        val boldSubstringPosition = youCanActivateNextBonusIn1.indexOf("%s")
        // For example, with n = 30 and templates "Next bonus in %s" and "%d days", the inserted
        // text is "30 days" and it starts at index 14. That index is taken from the unformatted
        // first template, so it is only correct if no other placeholder comes before "%s".
        val bolddSubstring = youCanActivateNextBonusIn2.format(n)
        val wholeString = youCanActivateNextBonusIn1.format(bolddSubstring)
        val wholeSpannableString = SpannableStringBuilder(wholeString)
        @ColorInt val attrColor = themeUtils.getColor(context, R.attr.colorAccent)
        // The span covers exactly the inserted substring, from its start to start plus its length,
        // in the accent colour.
        wholeSpannableString.setSpan(ForegroundColorSpan(attrColor), boldSubstringPosition, boldSubstringPosition + bolddSubstring.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        requireView().findViewById<TextView>(R.id.bonus_date_for).setText(wholeSpannableString)
        requireView().findViewById<TextView>(R.id.bonus_date_for).visibility = View.VISIBLE
    }

    private fun setButtonEnabled(bonusState: BonusState?, activationState: VmBonus.ActivationState?) {
        // The button is enabled only when the bonus is AVAILABLE and activation is neither running
        // nor done. A null activation state counts as idle, and a null bonus status disables the
        // button.
        if (bonusState == BonusState.AVAILABLE && activationState != VmBonus.ActivationState.IN_PROGRESS && activationState != VmBonus.ActivationState.SUCCESS) {
            requireView().findViewById<Button>(R.id.get_bonus_button).background = ContextCompat.getDrawable(requireContext(), R.drawable.button_shape)
            requireView().findViewById<Button>(R.id.get_bonus_button).setTextColor(themeUtils.getColor(requireContext(), R.attr.button_text_color))
            requireView().findViewById<Button>(R.id.get_bonus_button).isEnabled = true
        } else {
            // On API 21 and up, a fixed disabled drawable is used. On older versions, the drawable
            // is resolved from the disabled_button_drawable theme attribute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) requireView().findViewById<Button>(R.id.get_bonus_button).background = ContextCompat.getDrawable(requireContext(), R.drawable.button_disabled_shape)
            else requireView().findViewById<Button>(R.id.get_bonus_button).background = ContextCompat.getDrawable(requireContext(), themeUtils.getDrawable(requireContext(), R.attr.disabled_button_drawable))
            // Disabled text is a fixed dark grey, whatever the theme.
            requireView().findViewById<Button>(R.id.get_bonus_button).setTextColor(Color.rgb(51, 51, 51))
            requireView().findViewById<Button>(R.id.get_bonus_button).isEnabled = false
        }
    }
}
