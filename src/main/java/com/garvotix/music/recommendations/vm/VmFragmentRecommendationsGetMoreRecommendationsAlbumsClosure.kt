/*
 * Loads one more recommendations page on the view model's background dispatcher, copies each
 * album's track ids from its full record, then publishes the page with its number through
 * dataToShowMore.
 */
package com.garvotix.music.recommendations.vm

import com.garvotix.music.core.data.ApiResult
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.recommendations.data.ShowCaseData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentRecommendationsGetMoreRecommendationsAlbumsClosure(
  private val recommendations: VmFragmentRecommendations,
  private val slug: String,
  private val newPage: Int
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dataPage = withContext(recommendations.bgDispatcher) {
      API.getRecommendationsPage(slug, newPage) as ApiResult<ShowCase>
    }
    // Fill in the track ids of every album on the page before publishing it
    withContext(recommendations.bgDispatcher) {
      val showCase = dataPage.value
      showCase?.albums?.forEach { item ->
        val albumFull = API.getAlbumFull(item.id).value
        // An album whose full record has no value gets an empty list, so every album on the page
        // ends with a non-null list.
        item.trackIds = albumFull?.trackIds ?: emptyList()
      }
    }
    // Runs in the calling coroutine's context after both blocks; a page with no value is still
    // published, holding null.
    recommendations.dataToShowMore.value = ShowCaseData(dataPage.value, newPage)
  }
}
