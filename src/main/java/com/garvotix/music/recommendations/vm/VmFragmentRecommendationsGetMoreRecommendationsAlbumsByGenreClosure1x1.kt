package com.garvotix.music.recommendations.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ShowCase
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Loads the track ids of each album in the show case; yields null when there is nothing to load
internal class VmFragmentRecommendationsGetMoreRecommendationsAlbumsByGenreClosure1x1(
  private val newShowCase: AtomicReference<ShowCase?>
) : suspend (CoroutineScope) -> Unit? {
  override suspend fun invoke(scope: CoroutineScope): Unit? {
    // Each album is changed in place, so the shared show case carries the ids without being
    // replaced.
    return newShowCase.get()?.albums?.forEach { album ->
      val albumFull = API.getAlbumFull(album.id).value
      // A failed album lookup leaves an empty list, never null.
      album.trackIds = albumFull?.trackIds ?: emptyList()
    }
  }
}
