/*
 * Shows a static screen that explains why a phone number is needed, and its single button returns
 * through the activity's back handling.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.garvotix.music.R

import org.koin.standalone.KoinComponent

internal class FragmentAuthWhyNeedPhone: Fragment(), KoinComponent {

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle, since nothing is passed in.
         */
        fun newInstance() = FragmentAuthWhyNeedPhone().apply { arguments = Bundle() }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_why_need_phone, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // "Got it" hands off to the activity's back behaviour, which leaves this screen without
        // any navigation code here.
        requireView().findViewById<Button>(R.id.got_it).setOnClickListener {
            activity?.onBackPressed()
        }
    }

}
