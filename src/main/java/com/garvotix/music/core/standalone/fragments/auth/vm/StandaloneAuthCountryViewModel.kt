/*
 * Loads the country list once when the view model is created and keeps it as the full list.
 * searchCode filters that list into a separate search list, and selectItem publishes the chosen
 * country, so searches only see data after the load has finished.
 */
package com.garvotix.music.core.standalone.fragments.auth.vm

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garvotix.music.core.standalone.baseVM.BaseViewModel
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.entity.authEntities.CountriesEntity
import com.garvotix.music.repository.api.AuthorizeApi

import kotlinx.coroutines.launch

class StandaloneAuthCountryViewModel(val app: Application, private val repository: AuthorizeApi) : BaseViewModel(app) {

    private val _listCountryCode = MutableLiveData<List<CountriesEntity.Country>>()
    val listCountryCode: LiveData<List<CountriesEntity.Country>> = _listCountryCode

    private val _listSearchCountryCode = MutableLiveData<List<CountriesEntity.Country>>()
    val listSearchCountryCode: LiveData<List<CountriesEntity.Country>> = _listSearchCountryCode

    private val _selectedItem = SingleLiveEvent<CountriesEntity.Country>()
    val selectedItem: SingleLiveEvent<CountriesEntity.Country> = _selectedItem

    init {
        getCountriesCodes()
    }

    /**
     * This is called from init, so the request starts on construction. The full list stays unset
     * until the coroutine assigns the result.
     */
    private fun getCountriesCodes() = launch {
        _listCountryCode.value = repository.authGetCountryCode().response.result
    }

    /**
     * Name matches ignore case but phone code matches do not. An empty search keeps every country,
     * and before loading finishes the search list is set to null.
     */
    fun searchCode(search: String) {
        _listSearchCountryCode.value =
            _listCountryCode.value?.filter {
                it.name.contains(search, true) || it.phone_code.contains(search)
            }
    }

    fun selectItem(selectedItem: CountriesEntity.Country) {
        _selectedItem.value = selectedItem
    }

}
