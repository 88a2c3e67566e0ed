/*
 * A feedback form that copies its two inputs into a view model shared with the activity as they
 * change, and calls vm.sendFeedback from the send button. The phone text is reduced to its digits
 * before it reaches setFeedbackPhone, while the message is passed as typed. The results of
 * feedbackState() go to FragmentFeedbackOnViewCreatedClosure11. hideKeyboard and close are public
 * so other code can call them.
 */
package com.garvotix.music.profile.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.profile.vm.VmFragmentFeedback
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

/** The feedback form: a phone number to answer and a message; sent only when both are filled in. */
class FragmentFeedback : Fragment(), KoinComponent {

    companion object {
        fun newInstance() = FragmentFeedback()
    }

    private val vm: VmFragmentFeedback by viewModelByClass(
        VmFragmentFeedback::class, null, null,
        FragmentFeedbackSpecialInlinedSharedViewModelClosure(this), emptyParameterDefinition()
    )

    private val prefs: Prefs by lazy(
        FragmentFeedbackSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition())
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_back_arrow_20dp)
            setNavigationOnClickListener { close() }
        }

        val phoneInput = view.findViewById<EditText>(R.id.feedback_phone)
        val messageInput = view.findViewById<EditText>(R.id.feedback_message)
        // The watchers are attached before the prefill below, so the setText call fires
        // afterTextChanged and the prefilled number also reaches the view model.
        phoneInput.addTextChangedListener(watcher { vm.setFeedbackPhone(digits(it)) })
        messageInput.addTextChangedListener(watcher { vm.setMessage(it) })

        // A signed-in user is answered on their own number
        Auth.getUser()?.phone?.takeIf { it.isNotEmpty() && phoneInput.text.isEmpty() }?.let { phoneInput.setText(it) }

        view.findViewById<LinearLayout>(R.id.send_button).setOnClickListener { vm.sendFeedback() }

        vm.feedbackState().observe(viewLifecycleOwner, FragmentFeedbackOnViewCreatedClosure11(this))
        // The watcher fires only on later edits, so the current text, possibly empty, is pushed
        // once here so the view model starts in step with the field.
        vm.setMessage(messageInput.text.toString())
    }

    /**
     * Keeps each digit character as its numeric value. For example, "+1 (23) 4-5" becomes [1, 2,
     * 3, 4, 5], and text with no digits gives an empty list.
     */
    private fun digits(text: String): ArrayList<Int> {
        val result = arrayListOf<Int>()
        text.forEach { if (it.isDigit()) result.add(it - '0') }
        return result
    }

    /**
     * Only afterTextChanged forwards the text, and null text is passed as an empty string.
     */
    private fun watcher(onChanged: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChanged(s?.toString() ?: "")
    }

    fun hideKeyboard() {
        // Does nothing once the view is gone. Otherwise it hides the soft keyboard for the window
        // holding this fragment's view.
        val view = view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun close() {
        // The isAdded guard means a call after the fragment is detached triggers no back
        // navigation.
        if (isAdded) activity?.onBackPressed()
    }
}
