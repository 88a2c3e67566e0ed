package com.garvotix.music.core.standalone.fragments.auth.ui

import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.standalone.utils.enums.State
import com.garvotix.music.core.standalone.utils.extension.backStack
import org.koin.standalone.KoinComponent

class StandaloneFragmentNoCode : Fragment(R.layout.standalone_fragment_no_code), KoinComponent {
    companion object {
        fun getInstance(phone: String, state: State): StandaloneFragmentNoCode =
            StandaloneFragmentNoCode().also {
                it.arguments = bundleOf(
                    "PHONE_NUMBER" to phone,
                    "STATE" to state
                )
            }
    }

    private val state by lazy {
        arguments?.get("STATE")
                as State
    }

    override fun onStart() {
        super.onStart()
        when (state) {
            State.AUTH_SMS -> {
                setUpStateSms()
            }
            State.AUTH_CALL -> {
                setUpStateCall()
            }
        }
        requireView().findViewById<ImageButton>(R.id.btn_close).setOnClickListener {
            backStack()
        }
    }

    private fun setUpStateCall() {
        requireView().findViewById<TextView>(R.id.text_no_call).also {
            it.text = getString(R.string.no_call_code)
        }

        requireView().findViewById<TextView>(R.id.text_no_call_info_3).also {
            it.text = getString(R.string.call_again)
        }
        requireView().findViewById<Button>(R.id.btn_code_again).also {
            it.text = getString(R.string.get_code_by_sms)
        }
    }

    private fun setUpStateSms() {
        requireView().findViewById<TextView>(R.id.text_no_call).also {
            it.text = getString(R.string.no_sms_code)
        }

        requireView().findViewById<TextView>(R.id.text_no_call_info_3).also {
            it.text = getString(R.string.no_code_info_retry_sms)
        }
        requireView().findViewById<Button>(R.id.btn_code_again).also {
            it.text = getString(R.string.get_code_by_call)
        }
    }

    private val phone by lazy {
        arguments?.getString("PHONE_NUMBER")

    }
}
