/*
 * Click handler on the profile screen that opens the subscription chooser in the activity's
 * fragment container, adding it to the back stack, and wires its selection callback back to the
 * profile.
 */
package com.garvotix.music.profile.ui

import android.view.View
import com.garvotix.music.R

internal class FragmentUserProfileOnViewCreatedClosure(private val profile: FragmentUserProfile) : View.OnClickListener {
    override fun onClick(v: View?) {
        val newFragment = FragmentChangeSubscription.newInstance()
        // A chosen subscription goes to the view model first, then onBackPressed pops the chooser
        // off the back stack.
        newFragment.subscriptionSelected = { subscription ->
            // Notify the view model
            profile.vm.selectSubscription(subscription)

            // Close the fragment
            profile.activity?.onBackPressed()
        }

        // Open the subscription chooser fragment
        profile.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.fragment_container, newFragment, newFragment.javaClass.name)?.addToBackStack(null)?.commitAllowingStateLoss()
    }
}
