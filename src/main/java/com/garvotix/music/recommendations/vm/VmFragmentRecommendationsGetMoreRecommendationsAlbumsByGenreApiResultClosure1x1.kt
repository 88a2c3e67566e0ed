/*
 * Captures a slug, page number and genre id so that, when invoked from a coroutine, it requests
 * that genre-filtered recommendations page and hands back the ApiResult unchanged.
 */
package com.garvotix.music.recommendations.vm

import com.garvotix.music.core.data.ApiResult
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ShowCase
import kotlinx.coroutines.CoroutineScope

internal class VmFragmentRecommendationsGetMoreRecommendationsAlbumsByGenreApiResultClosure1x1(
  private val slug: String,
  private val newPage: Int,
  private val genreId: Int
) : suspend (CoroutineScope) -> ApiResult<ShowCase> {
  override suspend fun invoke(scope: CoroutineScope): ApiResult<ShowCase> {
    return API.getRecommendationsPageByGenre(slug, newPage, genreId)
  }
}
