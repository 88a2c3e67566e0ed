/*
 * Runs the phone-number step of the standalone auth flow, sharing StandaloneAuthViewModel with its
 * sibling fragments through sharedViewModel. Typed text and button clicks go to the view model.
 * Its LiveData results come back through observers: uiState drives the code button's progress and
 * enabled state, error shows a message, selectItem fills the country text and code button, and
 * authState moves on to the SMS-code or call-info screen. The country comes from the
 * "COUNTRY_ITEM" argument or from a built-in default.
 */
package com.garvotix.music.core.standalone.fragments.auth.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.standalone.fragments.auth.vm.StandaloneAuthViewModel
import com.garvotix.music.core.standalone.utils.extension.backStack
import com.garvotix.music.core.standalone.utils.enums.State
import com.garvotix.music.core.standalone.utils.enums.UiState
import com.garvotix.music.core.standalone.utils.extension.setFragment
import com.garvotix.music.core.standalone.utils.hideProgress
import com.garvotix.music.core.standalone.utils.showProgress
import com.garvotix.music.entity.authEntities.CountriesEntity
import com.google.android.material.appbar.MaterialToolbar
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent

class StandaloneFragmentAuthPhone : Fragment(R.layout.standalone_fragment_auth_phone),
    KoinComponent {

    companion object {
        fun getInstance() = StandaloneFragmentAuthPhone()
    }

    private val viewModel by sharedViewModel<StandaloneAuthViewModel>()
    /**
     * Mirrors viewModel.phone and is the number handed to the next screen. It stays empty until
     * that LiveData emits.
     */
    private var phoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observers are bound to the fragment lifecycle in onCreate, so each instance registers
        // them once, while view wiring happens in onStart.
        viewModel.uiState.observe(this, ::setButtonState)
        viewModel.error.observe(this, ::showErrorPhone)
        viewModel.selectItem.observe(this, ::setUpText)
        viewModel.authState.observe(this, ::authState)
        viewModel.phone.observe(this) { phoneNumber = it }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the selected country is set again each time. When arguments
        // exist, they must hold a CountriesEntity.Country under "COUNTRY_ITEM", because the value
        // is cast with no null check.
        if (arguments == null) viewModel.setSelectItem(
            CountriesEntity.Country("ru", "Россия", "+7")
        )
        else viewModel.setSelectItem(arguments?.get("COUNTRY_ITEM") as CountriesEntity.Country)


        // View setup is done here, where requireView() already has a view.
        setUpButtons()
        setUpToolbar()
        setUpTextListener()
    }

    /**
     * The button is reset from loading before navigating. AUTH_SMS opens the code-entry screen and
     * AUTH_CALL opens the call-info screen, both with the cached phoneNumber. Any other State only
     * resets the button.
     */
    private fun authState(authState: State) {
        viewModel.setUiState(UiState.BUTTON)

        when (authState) {
            State.AUTH_SMS -> setFragment(
                StandaloneFragmentEnterCode.getInstance(phoneNumber, State.AUTH_SMS)
            )

            State.AUTH_CALL -> setFragment(
                StandaloneFragmentCallCodeInfo.getInstance(phoneNumber, State.AUTH_CALL)
            )
            else -> {}
        }
    }

    /**
     * The button is restored first so the user can retry, then the error text view is filled and
     * made visible.
     */
    private fun showErrorPhone(error: String) {
        viewModel.setUiState(UiState.BUTTON)
        requireView().findViewById<TextView>(R.id.error_phone).apply {
            text = error
            visibility = View.VISIBLE
        }
    }

    private fun setUpButtons() {
        // Starts authentication in the view model. The result arrives through the uiState, error
        // and authState observers, not through a return value.
        requireView().findViewById<Button>(R.id.btn_code_again).setOnClickListener {
            viewModel.auth()
        }

        requireView().findViewById<Button>(R.id.btn_alternative_auth).setOnClickListener {
        }

        requireView().findViewById<Button>(R.id.btn_select_country_code).setOnClickListener {
            setFragment(StandaloneFragmentAuthCountryCode.getInstance())
        }
    }

    /**
     * Each edit passes the whole Editable to the view model after the change. The before and
     * on-change callbacks are left empty.
     */
    private fun setUpTextListener() = requireView().findViewById<EditText>(R.id.edit_text_enter_phone).addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            viewModel.textChangeListener(s)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }
    })

    /**
     * For the default country, the code button is labelled "+7".
     */
    private fun setUpText(selectItem: CountriesEntity.Country) {
        requireView().findViewById<TextView>(R.id.text_content_auth_phone).text = "Страна: ${selectItem?.name}. Вы можете изменить код страны"
        requireView().findViewById<Button>(R.id.btn_select_country_code).text = selectItem.phone_code
    }

    private fun setUpToolbar() {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            backStack()
        }
    }

    /**
     * LOADING and BUTTON swap the button's label and progress indicator. DISABLE and CLICKABLE
     * change only isEnabled, so both kinds of state can apply to the button at once. Other values
     * are ignored.
     */
    private fun setButtonState(state: UiState) {
        when (state) {
            UiState.LOADING -> requireView().findViewById<Button>(R.id.btn_code_again).showProgress(
                getString(R.string.profile_subscription_just_moment)
            )

            UiState.BUTTON -> requireView().findViewById<Button>(R.id.btn_code_again).hideProgress(
                getString(R.string.title_auth)
            )

            UiState.DISABLE -> requireView().findViewById<Button>(R.id.btn_code_again).isEnabled =
                false
            UiState.CLICKABLE -> requireView().findViewById<Button>(R.id.btn_code_again).isEnabled =
                true
            else -> {}
        }
    }
}
