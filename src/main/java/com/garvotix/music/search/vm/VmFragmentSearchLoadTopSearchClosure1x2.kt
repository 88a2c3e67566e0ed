/*
 * Builds the top-search showcase list in the order of the given ids. Each showcase comes from the
 * database cache, unless it is missing or older than the recommendations interval. In that case it
 * is fetched from the API and stored. After each showcase is added, a copy of the growing list is
 * published on the main thread.
 */
package com.garvotix.music.search.vm

import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.ShowCase
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VmFragmentSearchLoadTopSearchClosure1x2(
    private val search: VmFragmentSearch,
    private val showCasesIds: AtomicReference<List<Int>?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val db = DB.instance()
        val showCasesFromDb = db.getShowCasesByIds(showCasesIds.get())
        val refreshTimestamps = db.getShowCasesModificationTimestamp()
        val currentTimestamp = System.currentTimeMillis()
        val resultShowCases = ArrayList<ShowCase>()
        // The id list must be non-null here, or this throws.
        for (showCaseId in showCasesIds.get()!!) {
            val showCaseFromDb = showCasesFromDb.find { it.id == showCaseId }
            val lastRefreshTimestamp = refreshTimestamps[showCaseId]
            // Refetch when the cached entry or its timestamp is missing, or when more than
            // INTERVAL_RECOMMENDATIONS milliseconds have passed since its last refresh.
            val showCase = if (
                showCaseFromDb == null
                || lastRefreshTimestamp == null
                || currentTimestamp - lastRefreshTimestamp > DataUpdaterService.INTERVAL_RECOMMENDATIONS
            ) {
                val apiShowCase = API.getRecommendShowcaseById(showCaseId)
                if (apiShowCase != null) {
                    DB.instance().addOrUpdateShowCase(apiShowCase)
                    apiShowCase
                } else {
                    // If the API returns nothing, the cached copy is used; if that is also null,
                    // the id is skipped.
                    showCaseFromDb
                }
            } else {
                showCaseFromDb
            }
            if (showCase != null) {
                resultShowCases.add(showCase)
                withContext(Dispatchers.Main) {
                    // A new list is posted each time, so observers see the partial results grow
                    // one entry at a time.
                    search._topSearch.value = ArrayList(resultShowCases)
                }
            }
        }
    }
}
