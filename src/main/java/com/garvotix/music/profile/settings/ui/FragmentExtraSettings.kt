/*
 * Extra settings screen that inflates its layout and then, once the view exists, sets up the
 * toolbar, the list dividers and two switches bound to stored preferences. One switch controls
 * downloading of liked tracks. The other stores the video recording setting and starts or stops
 * UserX screen recording. The UserX row is shown only when remote config enables it.
 */
package com.garvotix.music.profile.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.RemoteConfig
import com.garvotix.music.core.util.ThemeUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import pro.userx.UserX

class FragmentExtraSettings : Fragment(), KoinComponent {

    private val prefs: Prefs by inject()
    private val themeUtils: ThemeUtils by inject()

    companion object {
        // The arguments bundle is empty but is attached, so the fragment always has non-null
        // arguments.
        fun newInstance() : FragmentExtraSettings {
            val args = Bundle()
            val fragment = FragmentExtraSettings()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(
        R.layout.fragment_extra_settings,
        container,
        false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both steps call requireView, so they must run here, after the view has been created.
        setButtons()
        getSettings()
    }


    private fun setButtons() {
        // The divider drawable's resource id comes from the current theme's list_divider
        // attribute.
        requireView().findViewById<LinearLayout>(R.id.ll_content).dividerDrawable = ContextCompat.getDrawable(
            requireContext(),
            themeUtils.getDrawable(requireContext(),
                R.attr.list_divider)
        )

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun getSettings() {
        requireView().findViewById<SwitchCompat>(R.id.download_when_like_switch).isChecked = prefs.needDownloadLikedTracks

        requireView().findViewById<SwitchCompat>(R.id.download_when_like_switch).setOnCheckedChangeListener { _, _ ->
            if (requireView().findViewById<SwitchCompat>(R.id.download_when_like_switch).isPressed) {
                prefs.needDownloadLikedTracks = !prefs.needDownloadLikedTracks
            }
        }


        if (RemoteConfig.isUserXEnabled)
            requireView().findViewById<LinearLayout>(R.id.container_userx).visibility = View.VISIBLE
        else
            requireView().findViewById<LinearLayout>(R.id.container_userx).visibility = View.GONE


        requireView().findViewById<SwitchCompat>(R.id.video_playback_priority_switch).isChecked = prefs.videoRecordingEnabled

        requireView().findViewById<SwitchCompat>(R.id.video_playback_priority_switch).setOnCheckedChangeListener { _, b ->
            if (b && RemoteConfig.isUserXEnabled)
                UserX.startScreenRecording()
            else
                UserX.stopScreenRecording()

            prefs.videoRecordingEnabled = b
        }

    }
}
