/*
 * Requests a page of genre recommendations from the API on the background dispatcher, then posts
 * the result, tagged with the requested page, to dataToShowMore.
 */
package com.garvotix.music.recommendations.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.recommendations.data.ShowCaseData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentRecommendationsGetMoreRecommendationsByGenreClosure (
    private val recommendations: VmFragmentRecommendations,
    private val slug: String,
    private val newPage: Int,
    private val genreId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val retVal = withContext(recommendations.bgDispatcher) {
            API.getRecommendationsPageByGenre(
                slug,
                newPage,
                genreId
            )
        }

        val showCase = retVal.value

        // The page number travels with the show case so observers know which page this data
        // belongs to.
        val showCaseData = ShowCaseData(showCase, newPage)

        // withContext has already returned, so this assignment runs on the caller's context, not
        // on bgDispatcher.
        recommendations.dataToShowMore.value = showCaseData
    }
}
