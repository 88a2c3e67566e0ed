/*
 * Runs playback as a started, unbound service: it connects the injected PlayerController's player
 * to a media session, turns notification and media-button intents into controller calls, and posts
 * the player notification to go foreground. Session metadata comes from metadataProvider, which
 * reads the player's current tag and adds cover art from coversCache. On a cache miss it starts an
 * async cover load, and the target that receives the cover fills the cache and asks the connector
 * to rebuild metadata. The noisy-audio receiver is registered only after the foreground
 * notification is posted, and it is removed in onDestroy.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.data.legacy.entity.IPlayable
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.analytics.PlayTimeCounter
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.LocalStorageUtils
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PlayerService: Service(), KoinComponent {
    /**
     * These action strings are matched in onStartCommand. Apart from the system media-button
     * action, any other non-null action throws IllegalArgumentException.
     */
    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_LIKE = "ACTION_LIKE"
        const val ACTION_DOWNLOAD = "ACTION_DOWNLOAD"
        const val ACTION_PLAY = "ACTION_PLAY"
        const val ACTION_PAUSE = "ACTION_PAUSE"
        const val ACTION_STOP = "ACTION_STOP"
        const val ACTION_FORWARD = "ACTION_FORWARD"
        const val ACTION_BACK = "ACTION_BACK"
        const val ACTION_CLEAR_NOTIFICATION = "ACTION_CLEAR_NOTIFICATION"

        /**
         * Set on intents from the notification buttons. Only play, pause, forward and back read
         * it, to log the matching background analytics event.
         */
        const val EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION"
    }

    private lateinit var mediaSession: MediaSessionCompat
    internal lateinit var mediaSessionConnector: MediaSessionConnector

    internal val localStorageUtils: LocalStorageUtils by inject()
    private val playerController: PlayerController by inject()
    private val notificationController: NotificationController by inject()

    /**
     * Keyed by IPlayable.getId(). The references are weak, so a bitmap can be reclaimed; get()
     * then returns null and getMetadata starts a new load.
     */
    internal val coversCache = HashMap<Int, WeakReference<Bitmap>>()

    // BroadcastReceiver для обработки отключения гарнитуры от устройства
    private var plugReceiverRegistered = false
    /**
     * Registered by subscribe and guarded by plugReceiverRegistered, so repeated goForeground
     * calls never register it twice, and unsubscribe only unregisters what was registered.
     */
    private val headphonesPlugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            playerController.pause()
        }
    }

    // Метаданные текущего трека или станции для медиа-сессии
    private val metadataProvider = object : MediaSessionConnector.MediaMetadataProvider {
        // The connector calls this each time it rebuilds session metadata. With no current tag it
        // returns empty metadata. A tag that is not an IPlayable fails require with
        // IllegalArgumentException.
        override fun getMetadata(player: Player): MediaMetadataCompat {
            val builder = MediaMetadataCompat.Builder()
            // Трек
            val tag = player.currentTag ?: return builder.build()
            require(tag is IPlayable)

            if (tag is Track) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, tag.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, tag.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, tag.album?.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, tag.album?.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, tag.getPeoplesAsString())
            }

            // Станция
            if (tag is Station) {
                // A station uses the radio catalog title as its title and puts the station's own
                // title in album, subtitle and artist.
                builder.putText(
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    getString(R.string.catalog_title_radio)
                )
                    .putText(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                        getString(R.string.catalog_title_radio)
                    )
                    .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, tag.title)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, tag.title)
                    .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, tag.title)
            }

            // On a miss the metadata goes out without art and loadBitmap runs in the background.
            // Once the cover arrives, invalidateMediaSessionMetadata calls this method again and
            // the cache hit adds the art.
            val bitmap = coversCache[tag.getId()]?.get()
            if (bitmap == null) loadBitmap(tag)
            else builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
            return builder.build()
        }
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        mediaSession = MediaSessionCompat(this, packageName)
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        // From here on the connector mirrors this player's state into the session and routes
        // session commands to it.
        mediaSessionConnector.setPlayer(playerController.player)
        mediaSessionConnector.setMediaMetadataProvider(metadataProvider)
        mediaSessionConnector.setMediaButtonEventHandler(object : MediaSessionConnector.MediaButtonEventHandler {
            override fun onMediaButtonEvent(player: Player, controlDispatcher: ControlDispatcher, mediaButtonEvent: Intent): Boolean {
                val event: KeyEvent? = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
                // Only key-down events act, so one press moves one track and does not fire again
                // on key-up.
                if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_NEXT -> playerController.forward()
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> playerController.back()
                    }
                }
                // Returning false leaves the event to the connector's default handling as well.
                return false
            }
        })
        mediaSession.isActive = true

        // goForeground is asynchronous, so onCreate returns before the notification is posted.
        goForeground()
    }

    override fun onDestroy() {
        // The headphone receiver is unregistered first. The session is then deactivated, detached
        // from the player and released, and it must not be used afterwards.
        unsubscribe()
        super.onDestroy()
        mediaSession.isActive = false
        mediaSessionConnector.setPlayer(null)
        mediaSession.release()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing action does nothing. START_NOT_STICKY asks the system not to
        // recreate the service after it is killed.
        if (intent == null || intent.action == null) return Service.START_NOT_STICKY
        val isFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)
        when (intent.action) {
            ACTION_PLAY -> {
                if (isFromNotification) Analytics.Player.playerBgPlay()
                playerController.play()
            }
            ACTION_PAUSE -> {
                if (isFromNotification) Analytics.Player.playerBgPause()
                playerController.pause()
            }
            ACTION_START -> {
                goForeground()
            }

            // Toggles the like on the current track. Without collection permission it hands off to
            // Auth instead. Stations and a null current playable are ignored.
            ACTION_LIKE -> {
                val playable = playerController.orderController.currentPlayable().value

                if (playable != null && playable is Track) {
                    if (!Auth.isAllowCollection()) {
                        Auth.performActionForAllowCollection()
                    } else if (playable.isLiked) {
                        DB.instance().unlikeTrack(playable.id)
                    } else {
                        DB.instance().likeTrack(playable)
                    }
                }
            }

            // Only tracks can be downloaded. Without download permission Auth handles the request
            // instead.
            ACTION_DOWNLOAD -> {
                val playable = playerController.orderController.currentPlayable().value
                if (playable != null && playable is Track) {
                    if (!Auth.isAllowDownload()) {
                        Auth.performActionForAllowDownload()
                    } else {
                        DB.instance().downloadTrack(playable)
                    }
                }
            }

            ACTION_FORWARD -> {
                if (isFromNotification) Analytics.Player.playerBgNext()
                playerController.forward()
            }
            ACTION_BACK -> {
                if (isFromNotification) Analytics.Player.playerBgPrev()
                playerController.back()
            }
            ACTION_STOP -> {
                PlayTimeCounter.setTrackStopped()
                // Passing false leaves foreground state but keeps the notification on screen.
                stopForeground(false)
            }

            ACTION_CLEAR_NOTIFICATION -> {
            }

            Intent.ACTION_MEDIA_BUTTON ->
                // сюда приходят события нажатия от физической кнопки
                MediaButtonReceiver.handleIntent(mediaSession, intent)

            else -> throw IllegalArgumentException()
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Builds the notification on the main thread. If it is null, the service stays in the
     * background and the noisy receiver is not registered. ACTION_START runs this again.
     */
    private fun goForeground() = CoroutineScope(Dispatchers.Main).launch {
        val notification = notificationController.createPlayerNotification()
        if (notification != null) {
            startForeground(101, notification)
            subscribe()
        }
    }

    /**
     * The closure gets the service and the playable. PlayerServiceLoadBitmapClosure1x1 later reads
     * both to store the cover under the playable's id.
     */
    private fun loadBitmap(playable: IPlayable) = CoroutineScope(Dispatchers.Main).launch(
        block = PlayerServiceLoadBitmapClosure(this, playable)
    )

    private fun subscribe() {
        if (!plugReceiverRegistered) {
            plugReceiverRegistered = true
            val filter = IntentFilter().apply { addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY) }
            registerReceiver(headphonesPlugReceiver, filter)
        }
    }

    private fun unsubscribe() {
        if (plugReceiverRegistered) {
            unregisterReceiver(headphonesPlugReceiver)
            plugReceiverRegistered = false
        }
    }
}
