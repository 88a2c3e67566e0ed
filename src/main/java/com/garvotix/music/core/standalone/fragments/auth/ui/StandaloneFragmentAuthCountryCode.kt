/*
 * Screen that lists country phone codes, filters them from a search field and keeps the chosen
 * country for the phone screen. The full list and the search results from the shared view model
 * both feed the same adapter, so the list that emitted last is the one shown. A row tap goes to
 * the view model, and its selectedItem emission updates the adapter's check mark and the saved
 * bundle. The toolbar's navigation button then opens the phone fragment with that bundle as its
 * arguments.
 */
package com.garvotix.music.core.standalone.fragments.auth.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.standalone.fragments.auth.adapters.CountryCodesAdapter
import com.garvotix.music.core.standalone.fragments.auth.vm.StandaloneAuthCountryViewModel
import com.garvotix.music.core.standalone.utils.extension.setFragment
import com.garvotix.music.entity.authEntities.CountriesEntity
import com.google.android.material.appbar.MaterialToolbar

import org.koin.android.viewmodel.ext.android.sharedViewModel

class StandaloneFragmentAuthCountryCode: Fragment(R.layout.standalone_fragment_auth_country_code) {

    companion object {
        fun getInstance(): StandaloneFragmentAuthCountryCode { return StandaloneFragmentAuthCountryCode() }
    }


    /**
     * Lazy, so it is built from the recycler's context only when setUpRecycler first reads it,
     * after the view exists.
     */
    private val dividerItemDecoration: DividerItemDecoration by lazy {
        DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.recycler_auth_country_code).context, DividerItemDecoration.VERTICAL)
    }

    /**
     * Koin's sharedViewModel scopes this view model to the hosting activity, so the lists and the
     * selection outlive this fragment.
     */
    private val viewModel by sharedViewModel<StandaloneAuthCountryViewModel>()

    private val adapter = CountryCodesAdapter { viewModel.selectItem(it) }


    // Passed back to the phone screen when navigating up
    private var saveBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment itself is the lifecycle owner here, not its view, so these observers are
        // registered once per fragment instance.
        viewModel.listCountryCode.observe(this) { setUpAdapter(it) }
        viewModel.listSearchCountryCode.observe(this) { setUpAdapter(it) }
        viewModel.selectedItem.observe(this) { selectedItem(it) }
    }

    override fun onStart() {
        super.onStart()

        setUpToolbar()
        setUpRecycler()
    }


    private fun selectedItem(selectItem: CountriesEntity.Country) {
        adapter.selectItem = selectItem
        // The phone screen receives the country under the key COUNTRY_ITEM; bundleOf throws if the
        // value's type is not one a Bundle can hold.
        saveBundle = bundleOf("COUNTRY_ITEM" to selectItem)
        // A full rebind refreshes both the row that was checked before and the newly checked row.
        adapter.notifyDataSetChanged()
    }

    private fun setUpAdapter(listCountry: List<CountriesEntity.Country>) {
        adapter.listCountry = listCountry
        adapter.notifyDataSetChanged()
    }

    private fun setUpRecycler() {
        requireView().findViewById<RecyclerView>(R.id.recycler_auth_country_code).addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.recycler_auth_country_code).adapter = adapter
    }

    private fun setUpToolbar() {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            // If no country was picked, saveBundle is still null and the phone screen opens with
            // no arguments.
            setFragment(StandaloneFragmentAuthPhone().apply { arguments = saveBundle })
        }

        requireView().findViewById<EditText>(R.id.edit_text_search_code).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { }
            // Each edit sends the whole current text as the query, including an empty string when
            // the field is cleared.
            override fun afterTextChanged(s: Editable?) { viewModel.searchCode(s.toString()) }
        })
    }

}
