package com.garvotix.music.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.util.Navigation
import org.koin.android.ext.android.inject

/** Shown after the user says they do not like the app (the rate row): an apology and a way to write to us. */
class FragmentApologies : Fragment() {

    companion object {
        fun newInstance() = FragmentApologies()
    }

    private val navigation: Navigation by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_apologies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_back_arrow_20dp)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
        view.findViewById<Button>(R.id.write_to_us_button).setOnClickListener {
            activity?.onBackPressed()
            navigation.showFeedback()
        }
    }
}
