/*
 * Fetches a further page of genre show case data on the background dispatcher and publishes it to
 * the view model's dataToShowMore. The fetched value is passed in an AtomicReference to a second
 * background step. Only after that step returns is the reference read and paired with the page
 * number.
 */
package com.garvotix.music.recommendations.vm

import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.recommendations.data.ShowCaseData
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentRecommendationsGetMoreRecommendationsAlbumsByGenreClosure(
    private val recommendations: VmFragmentRecommendations,
    internal val slug: String,
    internal val newPage: Int,
    internal val genreId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val retVal = withContext(
            recommendations.bgDispatcher,
            VmFragmentRecommendationsGetMoreRecommendationsAlbumsByGenreApiResultClosure1x1(slug, newPage, genreId)
        )

        // The reference lets the second block read or replace the value before it is used below.
        val showCase = AtomicReference<ShowCase?>(retVal.value)

        withContext(
            recommendations.bgDispatcher,
            VmFragmentRecommendationsGetMoreRecommendationsAlbumsByGenreClosure1x1(showCase)
        )

        val showCaseData = ShowCaseData(showCase.get(), newPage)

        // This runs back on the caller's context once both withContext calls have returned.
        recommendations.dataToShowMore.value = showCaseData
    }
}
