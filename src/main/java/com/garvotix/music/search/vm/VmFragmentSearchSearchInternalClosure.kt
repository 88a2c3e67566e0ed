/*
 * Runs the main search for the text. It sets the running flag, then on the background dispatcher
 * calls API.search with no category and offset 0 and enriches the result. Back in the caller's
 * context it publishes the result and clears the flag.
 */
package com.garvotix.music.search.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.SearchResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentSearchSearchInternalClosure(
    val search: VmFragmentSearch,
    val text: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        search.setSearchMainIsRunning(true)
        val result = withContext(search.bgDispatcher) {
            var searchResult: SearchResults? = null
            try {
                searchResult = API.search(text, null, 3, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            search.getFullInfoForSearchResult(searchResult)
            searchResult
        }
        search.searchResults.value = result
        search.setSearchMainIsRunning(false)
    }
}
