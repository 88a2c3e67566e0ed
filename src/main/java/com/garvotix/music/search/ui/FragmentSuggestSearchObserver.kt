package com.garvotix.music.search.ui

import androidx.lifecycle.Observer
import com.garvotix.music.core.data.legacy.entity.SearchResults

/**
 * The observer of the search results that fills FragmentSuggest's result lists; the track callbacks it hands
 * out reach the fragment through it.
 */
abstract class FragmentSuggestSearchObserver(val fragment: FragmentSuggest) : Observer<SearchResults>
