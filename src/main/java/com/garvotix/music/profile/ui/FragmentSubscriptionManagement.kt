/*
 * Shows the user's current subscription (price, name, paused or active) and lets them pause it
 * with a switch. Turning the switch off opens a confirmation dialog, and confirming calls
 * vm.suspendSubscription(). The result comes back through vm.managementState, whose observer
 * dismisses the dialog, shows a toast, and either leaves the screen or turns the switch back on.
 * The observer and showDialog share the dialog field, so showDialog must have assigned it before a
 * SUSPENDED or SUSPENDING_ERROR state arrives.
 */
package com.garvotix.music.profile.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.util.ToastUtils
import com.garvotix.music.profile.vm.VmFragmentSubscriptionManagement
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentSubscriptionManagement : Fragment(), KoinComponent {

    /**
     * Replaced by a new dialog on every showDialog call. The observer dismisses whichever dialog
     * was created last.
     */
    private lateinit var dialog: AlertDialog

    private val vm: VmFragmentSubscriptionManagement by inject()

    companion object {
        // Uses an empty arguments Bundle, because the screen reads everything it needs from vm and
        // Auth.
        fun newInstance() = FragmentSubscriptionManagement().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_subscription_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and no stale view
        // is touched. Null states and any other state values are ignored.
        vm.managementState.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                when (it) {
                    VmFragmentSubscriptionManagement.ManagementState.SUSPENDED -> {
                        dialog.dismiss()
                        context?.let {
                            ToastUtils.showToastBasedOnTheme(it, arrayListOf(getString(R.string.sub_pause_title)), 1)
                        }
                        // Navigates back only while the fragment is visible. Any exception from
                        // the back press is sent to Crashlytics instead of crashing.
                        if (isVisible) {
                            try {
                                activity?.onBackPressed()
                            } catch (e: Exception) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    }
                    VmFragmentSubscriptionManagement.ManagementState.SUSPENDING_ERROR -> {
                        dialog.dismiss()
                        // CompoundButton calls its listener when the checked state changes in
                        // code. If the switch was off, turning it back on also runs
                        // Auth.performActionForAllowPreferences().
                        requireView().findViewById<SwitchCompat>(R.id.switch_first_sub)?.isChecked = true
                        context?.let {
                            ToastUtils.showToastBasedOnTheme(it, arrayListOf(getString(R.string.error_try_later)), 1)
                        }
                    }
                    else -> {
                    }
                }
            }
        })


        // Setup views
        requireView().findViewById<TextView>(R.id.price_first_sub).text = String.format("%.0f %s", vm.getCurrentPrice(), getString(R.string.currency_name_sum))
        // For any other subscription type, the title keeps whatever the layout defines.
        when (vm.currentSubType) {
            VmFragmentSubscriptionManagement.CurrentSubType.MONTH -> requireView().findViewById<TextView>(R.id.title_first_sub).text = getString(R.string.sub_name_month)
            VmFragmentSubscriptionManagement.CurrentSubType.DAY -> requireView().findViewById<TextView>(R.id.title_first_sub).text = getString(R.string.sub_name_day)
            else -> {
            }
        }

        // Status 3 means the subscription is paused
        if (Auth.getUser()?.subStatus == 3) {
            // The switch state is set before the listener is attached below, so this initial setup
            // does not open the dialog or call Auth.
            requireView().findViewById<SwitchCompat>(R.id.switch_first_sub).isChecked = false
            requireView().findViewById<TextView>(R.id.status_first_sub).visibility = View.VISIBLE
        } else {
            requireView().findViewById<SwitchCompat>(R.id.switch_first_sub).isChecked = true
            requireView().findViewById<TextView>(R.id.status_first_sub).visibility = View.GONE
        }

        // Fires on user toggles and on the code that re-checks the switch after an error, a "No"
        // answer or a cancelled dialog.
        requireView().findViewById<SwitchCompat>(R.id.switch_first_sub).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                Auth.performActionForAllowPreferences()
            } else {
                showDialog()
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showDialog() {
        // Wraps the activity in the dark app theme so the dialog is styled the same whatever the
        // activity theme is.
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Dark))
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_suspending, null)
        builder.setView(view)

        dialog = builder.create()

        // For a type other than MONTH or DAY, the method returns before showing anything. The
        // dialog is still assigned, but the switch stays off.
        val subName = when (vm.currentSubType) {
            VmFragmentSubscriptionManagement.CurrentSubType.MONTH -> getString(R.string.sub_name_month)
            VmFragmentSubscriptionManagement.CurrentSubType.DAY -> getString(R.string.sub_name_day)
            else -> return
        }

        view.findViewById<TextView>(R.id.title).text = getString(R.string.sub_pausing_dialog_title, subName)
        // The dialog stays open with the progress bar until the observer reacts to the suspend
        // result.
        view.findViewById<TextView>(R.id.buttonYes).setOnClickListener {
            view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            vm.suspendSubscription()
        }
        view.findViewById<Button>(R.id.buttonNo).setOnClickListener {
            dialog.dismiss()
            requireView().findViewById<SwitchCompat>(R.id.switch_first_sub)?.isChecked = true
        }
        // Cancelling with back or an outside tap restores the switch the same way as pressing
        // "No".
        dialog.setOnCancelListener {
            requireView().findViewById<SwitchCompat>(R.id.switch_first_sub)?.isChecked = true
        }
        if (!dialog.isShowing) {
            dialog.show()
        }
    }
}
