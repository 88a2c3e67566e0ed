/*
 * Loads a playable's cover as a bitmap for the player service when invoked as a suspend block. A
 * cover file in local storage, looked up on the IO dispatcher, is used before the remote URL.
 * Glide then decodes the chosen source in RGB_565 into a square target built with this closure.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.data.legacy.entity.IPlayable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ResizeType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlayerServiceLoadBitmapClosure(
  internal val service: PlayerService,
  internal val playable: IPlayable
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val resources = service.applicationContext.resources
    val dm = resources.displayMetrics
    val width = dm.widthPixels
    val height = dm.heightPixels
    // The shorter screen edge gives the square size, so a 1080x2340 display gives side 1080.
    val side = width.coerceAtMost(height)
    // With no cover there is no file lookup and no Glide request.
    val cover = playable.cover ?: return

    // Look for a locally cached cover before falling back to the remote image
    val coverFile = withContext(Dispatchers.IO) {
      service.localStorageUtils.findCoverFile(Utils.getImageFilename(cover))
    }

    val url = if (coverFile == null) {
      // The remote image is sized to the full screen width and height, not to the square side.
      API.getImageUrlCommon(cover, width, height, ResizeType.resize)
    } else {
      Uri.fromFile(coverFile).toString()
    }

    Glide.with(service.applicationContext)
      .asBitmap()
      .load(url)
      .apply(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
      .into(PlayerServiceLoadBitmapClosure1x1(this, side, side, side))
  }
}
