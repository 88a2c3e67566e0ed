/*
 * Loads a further page of results for the text at the given offset, limited to the category name
 * of contentTypeForSearchMore. It fetches and enriches the page on the background dispatcher,
 * bracketing the work with the search-more running flag.
 */
package com.garvotix.music.search.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.SearchResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentSearchSearchMoreInternalClosure(
    val search: VmFragmentSearch,
    val text: String,
    val offset: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        search.setSearchMoreIsRunning(true)
        val result = withContext(search.bgDispatcher) {
            var searchResult: SearchResults? = null
            try {
                searchResult = API.search(
                    text,
                    search.getCategoryName(search.contentTypeForSearchMore),
                    30,
                    offset
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            search.getFullInfoForSearchResult(searchResult)
            searchResult
        }
        // A null page from a failed request is published and appended too, so each call adds
        // exactly one entry.
        search.searchMoreNewResults.value = result
        search.searchMoreResults.add(result)
        search.setSearchMoreIsRunning(false)
    }
}
