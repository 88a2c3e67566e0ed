/*
 * Inflates its layout, and on every onStart asks the VmAuth shared with the activity to run
 * checkMsisdnHash or authViaMsisdnHash, depending on the current screen.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent

class FragmentAuthHE : Fragment(), KoinComponent {

    companion object {
        fun newInstance(): FragmentAuthHE {
            val fragment = FragmentAuthHE()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Shared with the host activity, so a screen state set elsewhere is seen here.
     */
    private val vmAuth by sharedViewModel<VmAuth>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_he, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Any other screen value, including null, leads to no action.
        when (vmAuth.currentScreen().value) {
            VmAuth.Screen.HEADER_ENRICHMENT_CHECK -> vmAuth.checkMsisdnHash()
            VmAuth.Screen.HEADER_ENRICHMENT_AUTH -> vmAuth.authViaMsisdnHash()
            else -> {}
        }
    }
}
