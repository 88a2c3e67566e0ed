/*
 * Shows a help screen with two actions. The tech-support phrase inside a template string is turned
 * into a coloured, tappable link that opens feedback through Navigation. A cross icon hands
 * control to the activity's back handling. Navigation and ThemeUtils come from Koin, and the views
 * are wired in onViewCreated, after onCreateView has inflated the layout.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ThemeUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentAuthCodeHelp : Fragment(), KoinComponent {

    companion object {
        fun newInstance(): FragmentAuthCodeHelp {
            return FragmentAuthCodeHelp()
                .apply { arguments = Bundle() }
        }
    }

    /**
     * Both dependencies are resolved lazily by Koin on first access, which here is inside
     * onViewCreated.
     */
    private val nav: Navigation by inject()
    private val themeUtils: ThemeUtils by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_code_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // tech-support link
        val connectWithTechSupport = getString(R.string.auth_code_help_doesnt_work_template)
        val techSupport = getString(R.string.auth_code_help_doesnt_work_tech_support)
        // Colours the support phrase with the theme's text_color attribute, and a tap opens the
        // feedback screen.
        val techSupportStyled = LinkTextViewHelper.Substitution(
                text = techSupport,
                color = themeUtils.getColor(requireContext(), R.attr.text_color),
                callback = { nav.showFeedback() }
        )
        // this.view is the root that onCreateView has just inflated, so the !! holds at this
        // point.
        val connectWithTechSupportTextView = this.view!!.findViewById<TextView>(R.id.connect_with_tech_support_textview)
        LinkTextViewHelper.makeLink(
                textView = connectWithTechSupportTextView,
                template = connectWithTechSupport,
                substitutions = arrayOf(techSupportStyled)
        )

        // handle touch back
        this.view!!.findViewById<ImageView>(R.id.cross_imageview)
                .setOnClickListener { activity?.onBackPressed() }
    }

}
