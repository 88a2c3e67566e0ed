/*
 * Updates the people screen's selections header whenever the observed selection list changes.
 * Lists longer than three show a half-faded arrow and a fully visible "more" label, and a header
 * tap hands the list to FragmentPeopleOnViewCreatedClosure15x1. Shorter lists hide both views and
 * get FragmentPeopleOnViewCreatedClosure15x2 as the click listener.
 */
package com.garvotix.music.people.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Selection

class FragmentPeopleOnViewCreatedClosure15(
    internal val people: FragmentPeople
) : Observer<List<Selection>> {

    override fun onChanged(selections: List<Selection>) {
        // The cutoff is strict: 4 selections show the extras, while exactly 3 hide them.
        if (selections.size > 3) {
            people.requireView().findViewById<ImageView>(R.id.header_selections_arrow).alpha = 0.5f
            people.requireView().findViewById<TextView>(R.id.header_selections_more).alpha = 1.0f

            people.requireView().findViewById<View>(R.id.header_selections)
                .setOnClickListener(FragmentPeopleOnViewCreatedClosure15x1(this, selections))
        } else {
            people.requireView().findViewById<ImageView>(R.id.header_selections_arrow).alpha = 0.0f
            people.requireView().findViewById<TextView>(R.id.header_selections_more).alpha = 0.0f

            people.requireView().findViewById<View>(R.id.header_selections)
                .setOnClickListener(FragmentPeopleOnViewCreatedClosure15x2)
        }
    }
}
