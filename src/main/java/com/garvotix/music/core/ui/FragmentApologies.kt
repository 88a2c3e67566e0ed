/*
 * Inflates a static apologies layout in which both the toolbar's navigation icon and the button
 * hand off to the activity's back handling.
 */
package com.garvotix.music.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garvotix.music.R

/**
 * Экран с извинениями для тех, кому приложение не понравилось (ответ «нет» на карточке оценки)
 */
class FragmentApologies : Fragment() {

    /**
     * Passing false leaves attaching the view to the container to the fragment machinery.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_apologies, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity is null once the fragment is detached, so a late click does nothing.
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.apologies_button).setOnClickListener { activity?.onBackPressed() }
    }

    companion object {
        fun newInstance() = FragmentApologies().apply {
            // Sets an empty Bundle so that arguments is non-null.
            arguments = Bundle()
        }
    }
}
