package com.garvotix.music.core.standalone.fragments.auth.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.garvotix.music.R
import com.garvotix.music.core.standalone.fragments.auth.vm.StandaloneEnterCodeViewModel
import com.garvotix.music.core.standalone.utils.enums.State
import com.garvotix.music.core.standalone.utils.enums.UiState
import com.garvotix.music.core.standalone.utils.extension.backStack
import com.garvotix.music.core.standalone.utils.extension.setFragment
import com.garvotix.music.core.standalone.utils.hideProgress
import com.garvotix.music.core.standalone.utils.showProgress
import com.google.android.material.appbar.MaterialToolbar
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent

class StandaloneFragmentEnterCode : Fragment(R.layout.standalone_auth_enter_code_fragment), KoinComponent {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.uiState.observe(this, Observer {
            setButtonState(it)
        })

        viewModel.downTimer.observe(this, Observer {

            requireView().findViewById<TextView>(R.id.text_timer).text = textTimer + it
        })

        viewModel.error.observe(this, Observer {
            error(it)
        })
    }

    override fun onStart() {
        super.onStart()
        setUpButton()
        setUpTextListener()
        setUpToolbar()
        when (state) {
            State.AUTH_CALL -> {
                setUpStateCall()
            }
            State.AUTH_SMS -> {
                setUpStateSms()
            }
        }
        phone?.let {
            viewModel.initPhone(it)

        }
    }

    private fun error(error:String) {
        requireView().findViewById<TextView>(R.id.text_view_error).also {
            it.visibility = View.VISIBLE
            it.text = error
        }
    }

    private var textTimer = ""
    private var  btnText = ""

    private fun setUpStateCall() {
        textTimer = getString(R.string.retry_get_call_timer)
        btnText = getString(R.string.call_again)

        requireView().findViewById<Button>(R.id.btn_code_again).also {
            it.text = getString(R.string.call_again)
        }
        requireView().findViewById<Button>(R.id.btn_get_code_sms).also{
            it.visibility = View.GONE
        }
    }

    private fun setUpStateSms() {
        textTimer = getString(R.string.retry_get_sms_timer)
        btnText = getString(R.string.sms_again)

        requireView().findViewById<Button>(R.id.btn_code_again).also {
            it.text = getString(R.string.sms_again)
        }
        requireView().findViewById<Button>(R.id.btn_no_call_code).also {
            it.visibility = View.VISIBLE
        }
    }

    private fun setUpTextListener() {
        requireView().findViewById<PinEntryEditText>(R.id.edit_text_code).also {
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    viewModel.codeChangeListener(s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }
    }

    private fun setUpButton() {
        requireView().findViewById<Button>(R.id.btn_code_again).setOnClickListener {
            viewModel.auth()
        }
        requireView().findViewById<Button>(R.id.btn_no_call_code).setOnClickListener {
            setFragment(
                StandaloneFragmentNoCode.getInstance(phone!!, State.AUTH_CALL)
            )
        }
    }

    private fun setUpToolbar() {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            backStack()
        }
    }

    private fun setButtonState(state: UiState) {
        when (state) {
            UiState.BUTTON -> requireView().findViewById<Button>(R.id.btn_code_again).hideProgress(
                btnText
            )
            UiState.LOADING -> requireView().findViewById<Button>(R.id.btn_code_again).showProgress(
                getString(R.string.profile_subscription_just_moment)
            )
            UiState.DISABLE -> {
                requireView().findViewById<Button>(R.id.btn_code_again).also {
                    it.isEnabled = false
                }.hideProgress(
                    btnText
                )

            }
            UiState.CLICKABLE -> {
                requireView().findViewById<Button>(R.id.btn_code_again).also {
                    it.isEnabled = true
                }
            }
        }
    }

    // Shared with the host activity
    private val viewModel: StandaloneEnterCodeViewModel by sharedViewModel()

    companion object {


        fun getInstance(phone: String, state: State): StandaloneFragmentEnterCode =
            StandaloneFragmentEnterCode().also {
                it.arguments = bundleOf(
                    "PHONE_NUMBER" to phone,
                    "STATE" to state
                )
            }

    }

    private val phone by lazy {
        arguments?.getString("PHONE_NUMBER")

    }
    private val state by lazy {
        arguments?.get("STATE")
                as State
    }

}
