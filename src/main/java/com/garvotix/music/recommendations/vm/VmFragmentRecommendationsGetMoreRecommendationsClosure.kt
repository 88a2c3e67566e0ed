/*
 * Fetches the next recommendations page on the view model's background dispatcher and publishes it
 * with its page number through dataToShowMore, leaving album track ids unloaded.
 */
package com.garvotix.music.recommendations.vm

import com.garvotix.music.core.data.ApiResult
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.recommendations.data.ShowCaseData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentRecommendationsGetMoreRecommendationsClosure(
  private val recommendations: VmFragmentRecommendations,
  private val slug: String,
  private val newPage: Int
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dataPage = withContext(recommendations.bgDispatcher) {
      API.getRecommendationsPage(slug, newPage) as ApiResult<ShowCase>
    }
    // This runs after withContext returns, in the caller's context; a missing value still
    // publishes, as null.
    recommendations.dataToShowMore.value = ShowCaseData(dataPage.value, newPage)
  }
}
