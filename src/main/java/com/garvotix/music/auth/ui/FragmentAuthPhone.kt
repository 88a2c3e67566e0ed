/*
 * Collects the phone number for sign-in and hands it to VmAuth.phoneEntered after a local
 * PhoneChecker check. The field is prefilled from the phone already held by the view model or from
 * the default country code. Observers on VmAuth show errors from the view model and block Next
 * while a request runs.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.util.PhoneChecker
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.standalone.KoinComponent

/** The phone entry of the sign-in: the SMS code is sent to this number. */
class FragmentAuthPhone : Fragment(), KoinComponent {

    companion object {
        fun newInstance(): FragmentAuthPhone {
            return FragmentAuthPhone().apply { arguments = Bundle() }
        }
    }

    private val vmAuth: VmAuth by viewModelByClass(VmAuth::class, null, null, FragmentAuthPhoneSpecialInlinedSharedViewModelClosure(this))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val phoneEditText = view.findViewById<EditText>(R.id.phone_edittext)
        val errorTextView = view.findViewById<TextView>(R.id.error_textview)
        val nextButton = view.findViewById<Button>(R.id.next_button)

        // The stored phone has no leading '+', so one is added in both cases; with no phone
        // stored, the field starts as '+' plus PhoneChecker.countryCode.
        val phone = vmAuth.phone.value
        if (phone.isNullOrEmpty()) {
            phoneEditText.setText("+" + PhoneChecker.countryCode)
        } else {
            phoneEditText.setText("+$phone")
        }
        // Puts the cursor at the end so typing continues after the prefix.
        phoneEditText.setSelection(phoneEditText.text.length)

        nextButton.setOnClickListener {
            val input = phoneEditText.text.toString()
            // Invalid input never reaches the view model and the local error text is shown
            // instead; a later phoneError from the view model can replace that text.
            if (!PhoneChecker.isValid(input)) {
                errorTextView.text = getString(R.string.auth_phone_invalid)
                errorTextView.visibility = View.VISIBLE
            } else {
                errorTextView.visibility = View.GONE
                // The input is passed on with its '+' as typed.
                vmAuth.phoneEntered(input)
            }
        }

        view.findViewById<ImageView>(R.id.auth_back_button).setOnClickListener {
            activity?.onBackPressed()
        }

        // The explanation screen is added over this one under its class name, and Back removes it
        // again.
        view.findViewById<TextView>(R.id.why_need_phone).setOnClickListener {
            val fragment = FragmentAuthWhyNeedPhone.newInstance()
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment, FragmentAuthWhyNeedPhone::class.java.name)
                .addToBackStack(null)
                .commit()
        }

        vmAuth.phoneError.observe(viewLifecycleOwner, Observer { error ->
            errorTextView.text = error
            errorTextView.visibility = if (error.isNullOrEmpty()) View.GONE else View.VISIBLE
        })
        // Disabling Next during a request stops a second phoneEntered call for the same number.
        vmAuth.inProgress.observe(viewLifecycleOwner, Observer { inProgress ->
            nextButton.isEnabled = inProgress != true
        })
    }
}
