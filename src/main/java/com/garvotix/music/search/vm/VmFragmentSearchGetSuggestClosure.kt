/*
 * Runs one suggestion lookup for the given text. It records the query, skips blank input, fetches
 * on the background dispatcher and publishes the result paired with its text.
 */
package com.garvotix.music.search.vm

import com.garvotix.music.core.data.legacy.api.API
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentSearchGetSuggestClosure(
    private val search: VmFragmentSearch,
    private val text: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Recorded even for blank input, so a cleared field also resets the last query.
        search.lastSuggestQuery = text
        if (text.isBlank()) {
            search.setSuggestIsRunning(false)
            return
        }
        search.setSuggestIsRunning(true)
        val suggest = withContext(search.bgDispatcher) {
            try {
                API.searchSuggest(text)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        search.searchSuggest.value = Pair(suggest, text)
        search.setSuggestIsRunning(false)
    }
}
