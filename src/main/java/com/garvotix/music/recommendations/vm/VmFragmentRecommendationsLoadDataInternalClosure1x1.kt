/*
 * Shows the stored recommendation show cases right away, in their saved "sc_order" order, then
 * refreshes empty or stale ones from the API one after another. If reading from the DB throws, an
 * empty list is shown and nothing is refreshed. Each refreshed show case is saved and reordered in
 * the DB, the listen time is recorded, and its slot in the list is replaced before the list is
 * sent to the UI again.
 */
package com.garvotix.music.recommendations.vm

import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.ShowCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentRecommendationsLoadDataInternalClosure1x1 (
    private val recommendations: VmFragmentRecommendations
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val showCasesFromDb = try {
            DB.instance().getShowCasesByIds(
                DB.instance().getOrder(
                    "sc_order"
                )
            )
        } catch (e: Exception) {
            ArrayList<ShowCase>()
        }

        // Stored data reaches the UI before any network call, so the screen has content while
        // refreshes run.
        withContext(recommendations.uiDispatcher) { recommendations.updateItems(showCasesFromDb) }

        val showcasesUpdateTimestamps = DB.instance().showCasesModificationTimestamp
        // For example, with now at 10000 and a stored time of 4000, the age is 6000, and it must
        // exceed INTERVAL_RECOMMENDATIONS to trigger a refresh.
        val now: Long = System.currentTimeMillis()

        // A show case needs refreshing if it was never updated or its last update is older than the interval;
        // the listened tracks show case is never refreshed here.
        val needUpdateShowCase = { showCase: ShowCase ->
            val time: Long? = showcasesUpdateTimestamps[showCase.id]
            showCase.slug != "listen-tracks" && (time == null || time <= 0L || now - time > DataUpdaterService.INTERVAL_RECOMMENDATIONS)
        }

        for (i in showCasesFromDb.indices) {
            val showCase: ShowCase = showCasesFromDb[i]
            if (showCase.isEmpty()
                || needUpdateShowCase(
                    showCase
                )
            ) {
                val sc: ShowCase =
                    API.getRecommendShowcaseById(showCase.id) ?: continue
                DB.instance().addOrUpdateShowCase(sc)
                DB.instance().updateOrder("sc_order", sc)
                recommendations.prefs.setRecommendationsListenTime()
                // Replacing the entry in place keeps its position in the list.
                showCasesFromDb[i] = sc

                // The same list instance is passed each time, so every replacement made so far is
                // included.
                withContext(recommendations.uiDispatcher) { recommendations.updateItems(showCasesFromDb) }
            }
        }
    }
}
