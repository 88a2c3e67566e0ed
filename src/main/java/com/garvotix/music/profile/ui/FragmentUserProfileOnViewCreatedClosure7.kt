/*
 * Click handler that lists the phone/hash pairs it was given and lets the user pick a header to
 * add; the chosen hash is stored in prefs and its phone shown on the profile screen.
 */
package com.garvotix.music.profile.ui

import android.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.garvotix.music.R

internal class FragmentUserProfileOnViewCreatedClosure7(
    private val profile: FragmentUserProfile,
    private val hashArray: ArrayList<FragmentUserProfile.HEPhoneHashPair>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builderSingle: AlertDialog.Builder =
            AlertDialog.Builder(ContextThemeWrapper(profile.activity, R.style.AppTheme_Light))
        builderSingle.setTitle("Add header")
        // Items read "phone: hash", and the clicked position indexes back into hashArray, so the
        // list keeps its order.
        builderSingle.setItems(hashArray.map { it.phone + ": " + it.hash }
            .toTypedArray<CharSequence>()) { dialog, position ->
            try {
                // The stored msisdnHash is cleared before the chosen header hash is saved.
                profile.prefs.msisdnHash = null
                profile.prefs.heHeaderToAdd = hashArray[position].hash
                // view!! throws if the fragment's view is gone when an item is clicked.
                profile.view!!.findViewById<TextView>(R.id.header_textview).text = hashArray[position].phone
            } catch (exception: IllegalArgumentException) {
                exception.printStackTrace()
            }
        }
        builderSingle.show()
    }
}
