/*
 * Builds and posts the player's media notification, and rebuilds it whenever the current playable,
 * the player state or a like/download broadcast changes. The builder is created lazily on first
 * use, and that first use also registers the notification channel. Each update launches a
 * main-thread coroutine that asks createPlayerNotification for a Notification and posts it under
 * NOTIFICATION_ID only when it is non-null, so repeated updates replace one notification instead
 * of stacking new ones.
 */
package com.garvotix.music.core.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.LocalStorageUtils

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationController(
    val context: Context,
    val playerController: PlayerController,
    val bm: LocalBroadcastManager,
    val localStorageUtils: LocalStorageUtils,
    val prefs: Prefs
) {

    companion object {

        /**
         * Every post reuses this id, so each notify call replaces the notification already shown.
         */
        const val NOTIFICATION_ID = 101
        private const val NOTIFICATION_CHANNEL_ID = "channel_player_controls"
        /**
         * Distinct request codes stop these PendingIntents from matching each other when their
         * intents compare equal.
         */
        private const val REQUEST_CODE_PLAY = 0
        private const val REQUEST_CODE_PAUSE = REQUEST_CODE_PLAY + 1
        private const val REQUEST_CODE_BACK = REQUEST_CODE_PLAY + 2
        private const val REQUEST_CODE_FORWARD = REQUEST_CODE_PLAY + 3
        private const val REQUEST_CODE_LIKE = REQUEST_CODE_PLAY + 4
        private const val REQUEST_CODE_CLICK = REQUEST_CODE_PLAY + 5
        private const val REQUEST_CODE_CLEAR_NOTIFICATION = REQUEST_CODE_PLAY + 6
    }

    /**
     * Entries hold weak references, so a stored bitmap can turn null after garbage collection even
     * while its key remains.
     */
    internal val coversCache = hashMapOf<Int, WeakReference<Bitmap?>?>()
    /**
     * 300 dp is converted to pixels once, at construction, using the context's display density.
     */
    internal val coverSize: Int = Dimens.dpToPx(context, 300)

    /**
     * Kotlin's default lazy is synchronized, so the channel is created and the builder configured
     * only once, before the channel id is first referenced.
     */
    internal val notificationBuilder: NotificationCompat.Builder by lazy {

        createNotificationChannel()

        val notificationOnClickIntent = Intent(
            "ACTION_START_FROM_PLAYER_NOTIFICATION",
            Uri.EMPTY,
            context,
            ActivityMain::class.java
        ).apply {
            putExtra("EXTRA_SHOW_PLAYER_LARGE", true)
            // If ActivityMain is already in the task, the activities above it are cleared and it
            // receives this intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val notificationOnClickPendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE_CLICK,
            notificationOnClickIntent,
            0
        )

        // An explicit component makes this intent target PlayerService; FLAG_CANCEL_CURRENT
        // cancels any earlier matching PendingIntent before creating this one.
        val clearNotificationPendingIntent = Intent(
            "ACTION_CLEAR_NOTIFICATION"
        ).run {
            component = ComponentName(context, PlayerService::class.java)
            PendingIntent.getService(
                context,
                REQUEST_CODE_CLEAR_NOTIFICATION,
                this,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        }

        return@lazy NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).apply {
            setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            setSmallIcon(R.drawable.ic_noty_playing)
            setContentIntent(notificationOnClickPendingIntent)
            // Rebuilds after the first post update the notification silently instead of alerting
            // again.
            setOnlyAlertOnce(true)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setDeleteIntent(clearNotificationPendingIntent)
        }
    }

    /**
     * observeForever keeps these observers active regardless of any lifecycle, so updates continue
     * while no screen is showing.
     */
    init {
        playerController.orderController.currentPlayable().observeForever {
            updateNotification()
        }

        playerController.playerState.observeForever {
            updateNotification()
        }

        // Both receivers are registered on the local broadcast manager, so they get only
        // in-process broadcasts; they ignore the intent's contents and just trigger a rebuild.
        IntentFilter().apply {
            addAction("ACTION_LIKE_TRACK")
            addAction("ACTION_UNLIKE_TRACK")
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    updateNotification()
                }
            }
            bm.registerReceiver(receiver, this)
        }

        IntentFilter().apply {
            addAction("ACTION_DOWNLOAD_TRACK")
            addAction("ACTION_REMOVE_TRACK")
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    updateNotification()
                }
            }
            bm.registerReceiver(receiver, this)
        }
    }

    /**
     * Each call makes its own Main scope; when the builder returns null, the notification already
     * posted stays unchanged.
     */
    internal fun updateNotification(): Job = CoroutineScope(Dispatchers.Main).launch {
        val notification = createPlayerNotification()
        if (notification != null) {
            with(NotificationManagerCompat.from(context)) {
                notify(NotificationController.NOTIFICATION_ID, notification)
            }
        }
    }

    suspend fun createPlayerNotification(): Notification? {
        return withContext(
            Dispatchers.Main,
            NotificationControllerCreatePlayerNotificationClosure2(this)
        )
    }

    /**
     * Channels exist only from API 26 onward; on older versions nothing is registered. Low
     * importance means the notification makes no sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name =
                context.getString(R.string.notification_channel_player)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Runs on the main dispatcher and returns the Job, so a caller can cancel or wait for the
     * cover load.
     */
    internal fun loadCover(id: Int, cover: String): Job =
        CoroutineScope(Dispatchers.Main).launch(
            block = NotificationControllerLoadCoverClosure(this, cover, id)
        )

}
