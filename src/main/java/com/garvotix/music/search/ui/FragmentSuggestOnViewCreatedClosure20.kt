/*
 * Switches a FragmentSuggest's search screen between its authorized and unauthorized layouts as
 * the observed Boolean changes. True hides the authorization-only container and shows the
 * suggestion scroll, large loupe, edit-text container and dropdown. Any other value does the
 * reverse, so both branches set the same five views to opposite states. When the fragment is
 * visible, true also schedules showKeyboardIfNeed for 300 ms later.
 */
package com.garvotix.music.search.ui

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import com.garvotix.music.R

class FragmentSuggestOnViewCreatedClosure20(private val fragment: FragmentSuggest): Observer<Boolean> {

    override fun onChanged(isAuth: Boolean?) {
        // A null value is handled the same as false.
        if (isAuth == true) {
            fragment.requireView().findViewById<LinearLayout>(R.id.search_only_for_authorized_container).visibility = View.GONE
            fragment.requireView().findViewById<NestedScrollView>(R.id.suggest_scroll).visibility = View.VISIBLE
            fragment.requireView().findViewById<ImageView>(R.id.loupe_large_imageview).visibility = View.VISIBLE
            fragment.requireView().findViewById<RelativeLayout>(R.id.search_edittext_container).visibility = View.VISIBLE
            fragment.requireView().findViewById<LinearLayout>(R.id.dropdown_content).visibility = View.VISIBLE

            if (fragment.isVisible) {
                // show the keyboard after a short delay
                Handler().postDelayed( { fragment.showKeyboardIfNeed() }, 300)
            }
        } else {
            fragment.requireView().findViewById<LinearLayout>(R.id.search_only_for_authorized_container).visibility = View.VISIBLE
            fragment.requireView().findViewById<NestedScrollView>(R.id.suggest_scroll).visibility = View.GONE
            fragment.requireView().findViewById<ImageView>(R.id.loupe_large_imageview).visibility = View.GONE
            fragment.requireView().findViewById<RelativeLayout>(R.id.search_edittext_container).visibility = View.GONE
            fragment.requireView().findViewById<LinearLayout>(R.id.dropdown_content).visibility = View.GONE
        }
    }

}
