/*
 * Shows a bottom sheet that offers to activate a subscription, and opens it fully expanded. It
 * picks its panel background from the stored theme. It titles itself from the view model's
 * available subscriptions, trying the monthly plan first and then the add-on. A tap on the button
 * asks the view model to select the matching price type. The sheet watches the view model's change
 * state, showing a waiting label while the change is in progress and closing itself once it is
 * done.
 */
package com.garvotix.music.profile.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.profile.vm.VmFragmentUserProfile
import com.garvotix.music.profile.vm.VmFragmentUserProfile.ChangeSubscriptionState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class ActivateSubscriptionBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Koin scopes this to the host activity, so the profile screen and this sheet share one
     * instance that supplies the subscriptions and receives the selection.
     */
    private val vm: VmFragmentUserProfile by sharedViewModel()

    private val prefs: Prefs by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_subscription_activate, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The behaviour is set only once the dialog is shown, since that is when the material
        // bottom-sheet container exists in its window.
        dialog.setOnShowListener {
            val bottomSheetInternal = dialog
                .findViewById<FrameLayout>(R.id.design_bottom_sheet)
                ?: throw NullPointerException("null cannot be cast to non-null type android.widget.FrameLayout")
            val bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheetInternal)
            // With collapsing skipped and hiding allowed, a swipe down goes from expanded straight
            // to hidden, which dismisses the sheet.
            bottomSheetBehaviour.skipCollapsed = true
            bottomSheetBehaviour.isHideable = true
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any theme value other than "light" gets the dark background.
        if (prefs.theme == "light") {
            requireView().findViewById<LinearLayout>(R.id.ll_activate).background =
                ContextCompat.getDrawable(view.context, R.drawable.rounded_corners_dialog_light)
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_activate).background =
                ContextCompat.getDrawable(view.context, R.drawable.rounded_corners_dialog_dark)
        }

        // The monthly plan wins over the add-on, and the add-on lookup runs only when no monthly
        // entry exists or the list is null; if neither is found, the layout's own title stays.
        vm.availableSubscriptions()?.firstOrNull { it.isMonthly }?.let {
            requireView().findViewById<TextView>(R.id.title).text =
                getString(R.string.profile_subscription_activate_monthly_new, getString(R.string.currency_name_sum))

        } ?: run {
            vm.availableSubscriptions()?.firstOrNull { it.isAddOn }?.let {
                requireView().findViewById<TextView>(R.id.title).text =
                    getString(R.string.sub_name_addon)
            }
        }

        // Bound to viewLifecycleOwner, so observation ends with this view; states other than the
        // two handled leave the button label unchanged.
        vm.subscriptionChangeState().observe(viewLifecycleOwner, Observer {
            when (it) {
                ChangeSubscriptionState.IN_PROGRESS -> {
                    requireView().findViewById<Button>(R.id.button_activate)?.text =
                        getString(R.string.profile_subscription_just_moment)
                }

                ChangeSubscriptionState.DONE -> {
                    dismiss()
                }
                else -> {
                }
            }
        })

        // Each tap runs a fresh lookup in the same order as the title, monthly first and then
        // add-on.
        requireView().findViewById<Button>(R.id.button_activate).setOnClickListener {
            vm.availableSubscriptions()?.firstOrNull { it.isMonthly }?.let {
                vm.selectSubscription(SubPriceType.MONTHLY)
            } ?: run {
                vm.availableSubscriptions()?.firstOrNull { it.isAddOn }?.let {
                    vm.selectSubscription(SubPriceType.ADDON)
                }
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialog
    }
}
