/*
 * Shows the welcome step of the authentication flow. It inflates the layout, sends the continue
 * click to the activity-scoped VmAuth and fills the title from a template with the app name. It
 * also builds a description whose embedded rules link opens the service rules through Navigation
 * and logs an analytics event. The back button hands off to the activity, and is hidden when
 * VmAuth reports the welcome screen as last. One company build value swaps the container
 * background. All view lookups use requireView(), so these steps must run after the view exists.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.util.Navigation

import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.instance.InstanceRequest
import org.koin.standalone.KoinComponent

internal class FragmentAuthWelcome : Fragment(), KoinComponent {
    companion object {
        /**
         * Creates the fragment with an empty arguments bundle, so the fragment takes no arguments.
         */
        fun newInstance() = FragmentAuthWelcome().apply { arguments = Bundle() }
    }

    /**
     * The owner lambda returns the activity, so this fragment gets the same VmAuth instance as
     * other fragments in that activity that use the same owner.
     */
    private val vm: VmAuth by viewModelByClass(VmAuth::class, null, null, { activity as ViewModelStoreOwner })
    /**
     * Resolved on first access, which here is the first click on the rules link, using an empty
     * name qualifier and no scope.
     */
    private val nav: Navigation by lazy { getKoin().instanceRegistry.resolve(InstanceRequest("", Navigation::class)) as Navigation }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_auth_welcome, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The continue button only notifies the view model, which decides what happens next in the
        // flow.
        requireView().findViewById<ImageView>(R.id.continue_button).setOnClickListener {
            vm.welcomeContinueClick()
        }
        setDescription()

        // The title template takes the app name as its single format argument.
        requireView().findViewById<TextView>(R.id.auth_title)
            .text = getString(R.string.auth_welcome_template, getString(R.string.app_name))

        // When VmAuth.welcomeIsLast() returns true, the back button is hidden, and while hidden
        // the listener attached below cannot be reached.
        if (VmAuth.welcomeIsLast()) {
            requireView().findViewById<ImageView>(R.id.auth_back_button).visibility = View.GONE
        }


        requireView().findViewById<ImageView>(R.id.auth_back_button)
            .setOnClickListener {
                // Back handling is left to the activity, so this fragment does not pop itself.
                activity?.onBackPressed()
            }

        // For builds whose company value matches the one checked here, the welcome container's
        // background becomes the splash fill drawable, while other builds keep the layout's
        // background.
        if (BuildConfig.COMPANY == CompanyName.LIFECELL) {
            requireView().findViewById<ConstraintLayout>(R.id.welcome_container).apply {
                setBackgroundResource(R.drawable.splash_screen_fill)
            }
        }

    }

    /**
     * Without a context, it shows the description resource as is. With one, it splices a clickable
     * rules link into the template at the marker.
     */
    private fun setDescription() {
        val localContext = context
        if (localContext == null) {
            requireView().findViewById<TextView>(R.id.description_textview).setText(R.string.auth_description)

        } else {
            val clickableText = localContext.getString(R.string.auth_description_subscription_rules)

            // A click opens the service rules first and then records the analytics event, and the
            // first click is also when nav gets resolved.
            val subscriptionRules = makeLinkSpan(clickableText, View.OnClickListener {
                nav.showServiceRules()
                Analytics.Auth.ofertaDetailsPressed()
            })

            // The description template holds a "%s" where the rules link is inserted
            val parts = localContext.getString(R.string.auth_description).split("%s")

            // For a template such as "Read %s here", parts is ["Read ", " here"], and the result
            // is "Read " + link + " here". Indexing parts[1] needs the marker to be present, and
            // any text after a second marker is not shown.
            requireView().findViewById<TextView>(R.id.description_textview).text = parts[0]
            requireView().findViewById<TextView>(R.id.description_textview).append(subscriptionRules)
            requireView().findViewById<TextView>(R.id.description_textview).append(parts[1])
            // Without this, the ClickableSpan would be drawn but never get taps.
            makeLinksFocusable(requireView().findViewById<TextView>(R.id.description_textview))
        }


    }

    /**
     * Wraps the whole text in one clickable span, with zero flags, that forwards clicks to the
     * listener.
     */
    private fun makeLinkSpan(text: CharSequence, listener: View.OnClickListener) =
        SpannableString(text).apply {
            val link = ClickableString(listener)
            setSpan(link, 0, text.length, 0)
        }

    private fun makeLinksFocusable(tv: TextView) {
        val m = tv.movementMethod
        // A LinkMovementMethod is installed only when none is set and the TextView allows link
        // clicks, so an existing link movement method is kept.
        if (m == null || m !is LinkMovementMethod) {
            if (tv.linksClickable) {
                tv.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * Adapts a View.OnClickListener to a ClickableSpan and passes along the widget the span was
     * clicked in.
     */
    inner class ClickableString constructor(private val mListener: View.OnClickListener) :
        ClickableSpan() {

        override fun onClick(v: View) {
            mListener.onClick(v)
        }
    }
}
