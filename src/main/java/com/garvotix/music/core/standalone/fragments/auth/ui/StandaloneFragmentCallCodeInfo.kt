/*
 * Shows an information screen before call-based verification. It receives the phone number and
 * auth State in its arguments and forwards both to StandaloneFragmentEnterCode when its button is
 * pressed. The bundle keys set in getInstance match the ones read back here.
 */
package com.garvotix.music.core.standalone.fragments.auth.ui

import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.standalone.utils.extension.backStack
import com.garvotix.music.core.standalone.utils.enums.State
import com.garvotix.music.core.standalone.utils.extension.setFragment
import com.google.android.material.appbar.MaterialToolbar

class StandaloneFragmentCallCodeInfo : Fragment(R.layout.info_call_code_fragment) {

    companion object {
        fun getInstance(phone: String, state: State): StandaloneFragmentCallCodeInfo
                = StandaloneFragmentCallCodeInfo().apply {
            arguments = bundleOf("PHONE_NUMBER" to phone, "STATE" to state)
        }
    }

    /**
     * Both values are read lazily on first use. The State cast needs "STATE" to be present, and
     * getInstance always sets it.
     */
    private val phone by lazy { arguments?.getString("PHONE_NUMBER") }
    private val state by lazy { arguments?.get("STATE") as State }

    override fun onStart() {
        super.onStart()

        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            backStack()
        }

        // The button is wired only for a non-empty number; otherwise a click does nothing. The
        // phone!! below relies on this check.
        if (phone.isNullOrEmpty().not()) {
            requireView().findViewById<Button>(R.id.btn_code_again).setOnClickListener {
                setFragment(StandaloneFragmentEnterCode.getInstance(phone!!, state))
            }
        }
    }
}
