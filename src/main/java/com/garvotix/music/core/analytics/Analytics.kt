/*
 * Sends the app's analytics events and user properties to Firebase Analytics through one shared
 * `FirebaseAnalytics` instance. Calling `initialize` or `initializeAppMetrica` sets up that
 * instance, the context and a persisted playlist counter. Until then, or if Firebase is
 * unavailable, the instance stays null and every event or property is skipped. The nested objects
 * only pick the event name and its parameters and pass them to `log` or `property`.
 */
package com.garvotix.music.core.analytics

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.entity.Track
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import okhttp3.HttpUrl
import timber.log.Timber

/**
 * The app's analytics events, reported through Firebase Analytics.
 * Events sent before [initialize] / [initializeAppMetrica] are dropped.
 */
object Analytics {

    /**
     * These hold the application context, the Firebase instance (null until attached) and the
     * running playlist count.
     */
    private var context: Context? = null
    private var firebase: FirebaseAnalytics? = null
    private var playlistCount = 0

    /** Connects to Firebase Analytics through the (already initialised) default FirebaseApp. */
    @JvmStatic
    fun initialize() {
        // If the default FirebaseApp is not set up, `getInstance` throws, and the method returns
        // without attaching.
        val app = runCatching { FirebaseApp.getInstance().applicationContext }.getOrNull() ?: return
        attach(app)
    }

    /** AppMetrica is not available in this build: the app is kept and its events go to Firebase. */
    @JvmStatic
    fun initializeAppMetrica(app: Application) {
        // This does nothing if `initialize` already attached, so calling both is harmless.
        if (firebase == null) attach(app)
    }

    private fun attach(ctx: Context) {
        // Keeping the application context keeps this object from holding on to an activity.
        context = ctx.applicationContext ?: ctx
        // On failure the error is logged and `firebase` stays null, so later events are skipped.
        firebase = runCatching { FirebaseAnalytics.getInstance(context!!) }
            .onFailure { Timber.w(it, "Firebase Analytics unavailable") }.getOrNull()
        // The counter is restored from the private "analytics" preferences, so it carries on
        // across restarts, starting at 0.
        playlistCount = prefs()?.getInt(KEY_PLAYLIST_COUNT, 0) ?: 0
    }

    private fun prefs() = context?.getSharedPreferences("analytics", Context.MODE_PRIVATE)

    private fun log(event: String, vararg params: Pair<String, Any?>) {
        val bundle = Bundle()
        // Int and Long go in as longs, null parameters are left out, and everything else, Booleans
        // included, becomes text, so `"is_local" to true` is sent as "true".
        for ((key, value) in params) when (value) {
            // Firebase reads numbers as long and everything else as text
            is Int -> bundle.putLong(key, value.toLong())
            is Long -> bundle.putLong(key, value)
            null -> {}
            else -> bundle.putString(key, value.toString())
        }
        Timber.d("analytics %s %s", event, bundle)
        // With no Firebase instance the event is only logged locally.
        firebase?.logEvent(event, bundle)
    }

    private fun property(name: String, value: Any?) {
        // A null value is passed as null, which makes Firebase clear the property.
        firebase?.setUserProperty(name, value?.toString())
    }

    private const val KEY_PLAYLIST_COUNT = "playlist_count"

    @JvmStatic fun setListenedTracksCount(count: Int) = property("listened_tracks_count", count)
    @JvmStatic fun setListenedTracksDuration(seconds: Int) = property("listened_tracks_duration", seconds)

    @JvmStatic
    fun incrementPlaylistCount() {
        // The counter is raised, saved and then sent as a user property, so each created playlist
        // adds one.
        playlistCount++
        prefs()?.edit()?.putInt(KEY_PLAYLIST_COUNT, playlistCount)?.apply()
        property("playlist_count", playlistCount)
    }

    object GlobalEventProperties {
        @JvmStatic
        fun setConnectionMode(isOffline: Boolean, isWifi: Boolean) =
            property("connection_mode", if (isOffline) "offline" else if (isWifi) "wifi" else "cellular")
    }

    object Player {
        fun playerOpened() = log("player_opened")
        fun playerMinimizedButton() = log("player_minimized_button")
        fun playerQueueOpenButton() = log("player_queue_open_button")
        fun playerQueueMinimizeButton() = log("player_queue_minimize_button")
        fun playerMiniPlay() = log("player_mini_play")
        fun playerMiniPause() = log("player_mini_pause")
        fun playerBgPlay() = log("player_bg_play")
        fun playerBgPause() = log("player_bg_pause")
        fun playerBgNext() = log("player_bg_next")
        fun playerBgPrev() = log("player_bg_prev")
    }

    object Content {
        /**
         * A null name is left out of the event by `log`.
         */
        fun albumOpen(id: Int, name: String?) = log("album_open", "album_id" to id, "album_name" to name)
        fun showMore(slug: String) = log("show_more", "slug" to slug)
        fun trackPlayRequested(id: Int, artist: String?, name: String?, isLocal: Boolean) =
            log("track_play_requested", "track_id" to id, "artist" to artist, "track_name" to name, "is_local" to isLocal)
        fun trackPlayCompleted(track: Track, listenedSec: Int, durationSec: Int) =
            log("track_play_completed", "track_id" to track.id, "track_name" to track.name,
                "listened_sec" to listenedSec, "duration_sec" to durationSec)
        fun radioPlayRequested(url: String) = log("radio_play_requested", "url" to url)
        fun radioPlayReceived() = log("radio_play_received")
        fun radioPlayFinished(listenedSec: Int) = log("radio_play_finished", "listened_sec" to listenedSec)
    }

    object Auth {
        fun ofertaDetailsPressed() = log("auth_oferta_details_pressed")
    }

    object Search {
        fun inputReset() = log("search_input_reset")
        fun inputSubmit(phrase: String) = log("search_input_submit", "phrase" to phrase)
        fun suggestReceived(phrase: String) = log("search_suggest_received", "phrase" to phrase)
        fun suggestSelected() = log("search_suggest_selected")
    }

    object Settings {
        fun themeChanged() = log("settings_theme_changed")
        fun logoutPressed() = log("settings_logout_pressed")
        fun connectionModeChanged() = log("settings_connection_mode_changed")
        fun feedbackButtonPressed() = log("settings_feedback_button_pressed")
        fun feedbackSent() = log("settings_feedback_sent")
        fun subscriptionSuspendedByUser() = log("settings_subscription_suspended_by_user")
    }

    object Functional {
        enum class MenuItem { Like, AddToPlaylist, Share, Download, GoToAlbum, GoToArtist, Shuffle, Repeat, Remove, RenamePlaylist }

        fun menuOpened(type: DataType) = log("menu_opened", "type" to type.name)
        fun menuItemSelected(item: MenuItem) = log("menu_item_selected", "item" to item.name)
        fun like(id: Int, type: Int) = log("like", "id" to id, "type" to type)
        fun dislike(id: Int, type: Int) = log("dislike", "id" to id, "type" to type)
        /** type: 1 track, 2 album, 3 playlist, 4 selection. */
        fun download(id: Int, type: Int) = log("download", "id" to id, "type" to type)
        fun playlistCreated(name: String?) = log("playlist_created", "name" to name)
        fun playlistDeleted(name: String) = log("playlist_deleted", "name" to name)
        fun trackAddedToPlaylist() = log("track_added_to_playlist")
    }

    object Notification {
        fun receive() = log("notification_receive")
    }

    object System {
        fun responseError(url: HttpUrl, responseTimeSec: Long) =
            log("response_error", "url" to url.toString(), "response_time_sec" to responseTimeSec)
        fun trackTimeToPlay(url: String, timeToPlayMs: Int) = log("track_time_to_play", "url" to url, "time_ms" to timeToPlayMs)
    }
}
