/*
 * Builds the media-style player notification for the currently playable item, reusing the
 * controller's shared builder. It clears earlier actions, then adds like (tracks only), previous,
 * play/pause, next and download (tracks only), each firing an explicit intent at PlayerService.
 * The liked and downloaded checks run on the main dispatcher. Title, text, large icon and a
 * dominant-colour request follow, and the result is null when nothing is playable. A cover missing
 * from the cache starts an async load whose target later calls updateNotification, so the icon
 * appears on a later rebuild.
 */
package com.garvotix.music.core.player

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import androidx.media.app.NotificationCompat.MediaStyle
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NotificationControllerCreatePlayerNotificationClosure2(
    internal val controller: NotificationController
) : suspend (CoroutineScope) -> Notification? {

    override suspend fun invoke(scope: CoroutineScope): Notification? {
        return with(controller) {
            notificationBuilder.run {

                // Pending intents for the actions
                val pendingLikeIntent = PendingIntent.getService(
                    context,
                    4,
                    Intent("ACTION_LIKE").apply {
                        // The explicit component routes the action to PlayerService, and the extra
                        // lets the service tell a notification tap apart from other callers.
                        component = ComponentName(context, PlayerService::class.java)
                        putExtra("EXTRA_FROM_NOTIFICATION", true)
                    },
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                val pendingDownloadIntent = PendingIntent.getService(
                    context,
                    4,
                    Intent("ACTION_DOWNLOAD").apply {
                        component = ComponentName(context, PlayerService::class.java)
                        putExtra("EXTRA_FROM_NOTIFICATION", true)
                    },
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                val pendingBackIntent = PendingIntent.getService(
                    context,
                    2,
                    Intent("ACTION_BACK").apply {
                        component = ComponentName(context, PlayerService::class.java)
                        putExtra("EXTRA_FROM_NOTIFICATION", true)
                    },
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                val pendingPlayIntent = PendingIntent.getService(
                    context,
                    0,
                    Intent("ACTION_PLAY").apply {
                        component = ComponentName(context, PlayerService::class.java)
                        putExtra("EXTRA_FROM_NOTIFICATION", true)
                    },
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                val pendingPauseIntent = PendingIntent.getService(
                    context,
                    1,
                    Intent("ACTION_PAUSE").apply {
                        component = ComponentName(context, PlayerService::class.java)
                        putExtra("EXTRA_FROM_NOTIFICATION", true)
                    },
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                val pendingForwardIntent = PendingIntent.getService(
                    context,
                    3,
                    Intent("ACTION_FORWARD").apply {
                        component = ComponentName(context, PlayerService::class.java)
                        putExtra("EXTRA_FROM_NOTIFICATION", true)
                    },
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                // Returns before the action list is touched, so with no current item the builder
                // keeps its previous actions.
                val song = playerController.orderController.currentPlayable().value ?: return null

                // The builder is reused across rebuilds, so without clearing, each call would
                // append another full set of buttons.
                mActions.clear()

                // Like index: 0
                if (song is Track) {
                    // Suspends until the check completes on the main thread; its result picks only
                    // the icon and label, while the intent is the same either way.
                    if (withContext(Dispatchers.Main, NotificationControllerCreatePlayerNotificationIsLikedClosure2x1(song))) {
                        addAction(
                            R.drawable.ic_notif_like_full_20dp,
                            "Unlike",
                            pendingLikeIntent
                        )
                    } else {
                        addAction(
                            R.drawable.ic_notif_like_empty_20dp,
                            "Like",
                            pendingLikeIntent
                        )
                    }
                }

                // backward
                addAction(R.drawable.ic_notif_backward, "Previous", pendingBackIntent)

                // Play/Pause
                when (playerController.playerState.value!!) {
                    // LOADING shows Pause like PLAYING does; any state not listed adds no
                    // play/pause button at all.
                    PlayerState.PLAYING, PlayerState.LOADING -> addAction(
                        R.drawable.ic_player_small_pause, "Pause", pendingPauseIntent
                    )
                    PlayerState.IDLE, PlayerState.PAUSED -> addAction(
                        R.drawable.ic_player_small_play, "Play", pendingPlayIntent
                    )
                    else -> {}
                }

                // forward
                addAction(R.drawable.ic_notif_forward, "Next", pendingForwardIntent)

                // Download/Downloaded
                if (song is Track) {
                    // Both branches use the label "Download"; only the icon shows whether the
                    // track is already stored.
                    if (withContext(Dispatchers.Main, NotificationControllerCreatePlayerNotificationIsDownloadedClosure2x1(song))) {
                        addAction(
                            R.drawable.ic_downloaded_20dp,
                            "Download",
                            pendingDownloadIntent
                        )
                    } else {
                        addAction(
                            R.drawable.ic_download_20dp,
                            "Download",
                            pendingDownloadIntent
                        )
                    }
                }

                // Apply the media style template; compact view shows previous, play/pause and next
                if (song is Track) {
                    // For a track the actions are like 0, previous 1, play/pause 2, next 3,
                    // download 4, so compact indices 1, 2, 3 select the transport buttons; without
                    // like and download they shift to 0, 1, 2.
                    setStyle(
                        MediaStyle()
                            .setShowActionsInCompactView(1, 2, 3)
                    )
                } else {
                    setStyle(
                        MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                    )
                }

                setContentTitle(song.getNotificationTitle(context))
                    .setContentText(song.getNotificationText(context))

                // A cache hit sets the icon immediately; if the entry is absent or its bitmap was
                // collected and the item has a cover, loadCover fetches it asynchronously; with no
                // cover, no large icon is set.
                coversCache[song.id]?.get()?.let {
                    setLargeIcon(it)
                } ?: song.cover?.let {
                    loadCover(song.id, it)
                }


                // The colour is computed for a coverSize square, honours the offline preference,
                // and reports back through a callback that holds this closure.
                ImageManager.getDarkDominantColor(
                    song,
                    context,
                    coverSize,
                    coverSize,
                    song.cover,
                    prefs.isOffline,
                    NotificationControllerCreatePlayerNotificationClosure2x2(this@NotificationControllerCreatePlayerNotificationClosure2)
                )

                // The builder's result becomes the closure's return value.
                build()
            }
        }
    }
}
