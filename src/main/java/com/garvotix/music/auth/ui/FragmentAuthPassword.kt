/*
 * Drives the SMS-code step of sign-in on top of VmAuth. The title shows the phone held by the view
 * model. Typed digits go to VmAuth.passwordEntered once they reach SMS_CODE_LENGTH, or when Next
 * is clicked. The resend label switches between a countdown and a tappable action. LiveData
 * observers copy the view model's password, error, progress and timer back into the views. The
 * field's watcher and the password observer each check the other's value, so a code set from
 * either side is not submitted or written twice.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.garvotix.music.core.util.ThemeUtils
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

/** The SMS code entry of the sign-in, with the resend timer. */
class FragmentAuthPassword : Fragment(), KoinComponent {

    companion object {
        /**
         * Arguments are an empty Bundle; the screen takes all its data from VmAuth.
         */
        fun newInstance(): FragmentAuthPassword {
            return FragmentAuthPassword().apply { arguments = Bundle() }
        }
    }

    private val vmAuth: VmAuth by viewModelByClass(VmAuth::class, null, null, FragmentAuthPasswordSpecialInlinedSharedViewModelClosure(this))
    private val themeUtils: ThemeUtils by lazy(FragmentAuthPasswordSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition()))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val passwordEditText = view.findViewById<EditText>(R.id.password_edittext)
        val errorTextView = view.findViewById<TextView>(R.id.error_textview)
        val resendTextView = view.findViewById<TextView>(R.id.resend_textview)
        val nextButton = view.findViewById<Button>(R.id.next_button)

        // Fills the mask one placeholder at a time: each phone digit replaces the first remaining
        // 'X', and unused 'X's are then dropped. For a mask "+X XXX XXX" and phone "7999" the
        // result is "+7 999 "; with no phone every 'X' is removed.
        var mask = PhoneChecker.getMask()
        for (digit in vmAuth.phone.value.orEmpty()) mask = mask.replaceFirst('X', digit)
        view.findViewById<TextView>(R.id.auth_title).text = getString(R.string.auth_code_title, mask.replace("X", ""))

        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val code = s?.toString().orEmpty()
                // Next is usable only for a full-length code while no request is in progress, the
                // same rule the inProgress observer applies.
                nextButton.isEnabled = code.length == VmAuth.SMS_CODE_LENGTH && vmAuth.inProgress.value != true
                // Auto-submits a complete code. The comparison with vmAuth.password skips a code
                // that the password observer just wrote into the field, so a setText from the view
                // model does not send it again.
                if (code.length == VmAuth.SMS_CODE_LENGTH && code != vmAuth.password.value) {
                    vmAuth.passwordEntered(code)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The watcher fires only on changes, so the empty field has to start with Next disabled
        // here.
        nextButton.isEnabled = false
        nextButton.setOnClickListener {
            vmAuth.passwordEntered(passwordEditText.text.toString())
        }

        view.findViewById<ImageView>(R.id.auth_back_button).setOnClickListener {
            activity?.onBackPressed()
        }
        view.findViewById<TextView>(R.id.code_help).setOnClickListener {
            // By name: ActivityAuth finds the help screen by this tag when going back
            val name = "com.garvotix.music.auth.ui.FragmentAuthCodeHelp"
            val fragment = parentFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, name)
            fragment.arguments = Bundle()
            // Using add rather than replace keeps this screen under the help screen, and the
            // back-stack entry lets Back remove only the help.
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment, name)
                .addToBackStack(null)
                .commit()
        }
        resendTextView.setOnClickListener {
            // Resend works only once the timer has stopped; clearing the field first also disables
            // Next through the watcher.
            if (vmAuth.isTimerRunning.value != true) {
                passwordEditText.setText("")
                vmAuth.resendPassword()
            }
        }

        // Writes a code from the view model into the field, skipping null and an equal value so
        // the cursor is not reset and the watcher does not run again; the cursor then goes to the
        // end.
        vmAuth.password.observe(viewLifecycleOwner, Observer { code ->
            if (code != null && code != passwordEditText.text.toString()) {
                passwordEditText.setText(code)
                passwordEditText.setSelection(code.length)
            }
        })
        // A null or empty error hides the error line.
        vmAuth.passwordError.observe(viewLifecycleOwner, Observer { error ->
            errorTextView.text = error
            errorTextView.visibility = if (error.isNullOrEmpty()) View.GONE else View.VISIBLE
        })
        vmAuth.inProgress.observe(viewLifecycleOwner, Observer { inProgress ->
            nextButton.isEnabled = inProgress != true && passwordEditText.text.length == VmAuth.SMS_CODE_LENGTH
        })
        // When the timer stops, the label becomes the resend action in the accent colour; while it
        // runs, the text comes from the countdown observer below.
        vmAuth.isTimerRunning.observe(viewLifecycleOwner, Observer { running ->
            if (running != true) {
                resendTextView.text = getString(R.string.auth_code_resend)
                resendTextView.setTextColor(themeUtils.getColor(requireContext(), R.attr.colorAccent))
            }
        })
        // Each tick rewrites the countdown only while the timer is running, so a tick arriving
        // after the timer stopped does not replace the resend label; a null value is shown as 0
        // seconds.
        vmAuth.passwordProgressTime.observe(viewLifecycleOwner, Observer { seconds ->
            if (vmAuth.isTimerRunning.value == true) {
                resendTextView.text = getString(R.string.auth_code_resend_in, seconds ?: 0)
                resendTextView.setTextColor(themeUtils.getColor(requireContext(), R.attr.text_color))
            }
        })
    }
}
