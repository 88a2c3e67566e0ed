/*
 * Handles taps on the people description's read-more control. With needPopup set, it shows the
 * current description text in a light-themed dialog that closes when the text is tapped. Otherwise
 * it toggles the inline description between 3 and 10 lines and swaps the control's label to match.
 */
package com.garvotix.music.people.ui

import android.app.AlertDialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.People

class FragmentPeopleSetupReadMoreButtonInlinedLetLambda1(
        private val needPopup: Boolean,
        private val context: Context,
        private val people: FragmentPeople,
        private val person: People
) : View.OnClickListener{

    override fun onClick(v: View?) {
        if (needPopup) {
            // popup window
            val dialogView = people.layoutInflater.inflate(R.layout.dialog_people_info, null)
            val editValue = dialogView.findViewById<TextView>(tj.megamusic.R.id.description)
            // The text is copied from the on-screen description, so the dialog shows whatever that
            // view holds at tap time.
            editValue.text = people.requireView().findViewById<TextView>(R.id.description).text
            val editDialog = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_Light))
                    .setView(dialogView)
                    .create()

            // Tapping the text closes the dialog
            editValue.setOnClickListener{ editDialog.dismiss() }
            editDialog.show()
        } else {
            //expand or collapse textView
            if (people.requireView().findViewById<TextView>(R.id.description).maxLines != 3) {
                // This branch runs whenever maxLines is anything but 3, for example 10 after an
                // expand, so the description collapses to 3 lines and the label returns to
                // read-more.
                people.requireView().findViewById<TextView>(R.id.description).maxLines = 3
                people.requireView().findViewById<TextView>(R.id.read_description_more)
                        .setText(R.string.people_description_read_more)

            } else {
                // This branch runs only from exactly 3 lines. Expanding caps the text at 10 lines,
                // so a longer description stays cut off.
                people.requireView().findViewById<TextView>(R.id.description).maxLines = 10
                people.requireView().findViewById<TextView>(R.id.read_description_more)
                        .setText(R.string.people_description_collapse)
            }
        }
    }
}
