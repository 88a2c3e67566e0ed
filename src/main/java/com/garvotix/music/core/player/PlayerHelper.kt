/*
 * Starts playback of a track or station list on a PlayerController and tags the list with a
 * ListInfo that names where it came from. Each public method builds a ListInfo (an id, a
 * per-language name map and a type) and passes it, with the list, start index and mode, to the
 * private setAndPlay. setAndPlay either toggles pause and play when that list and track are
 * already current, or loads the list into the order controller and then starts playback, asks Auth
 * for permission, or reports an error. All shared state lives in the controller, its order
 * controller and the Auth object.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.data.legacy.entity.IPlayable
import android.content.Context
import com.garvotix.music.R
import com.garvotix.music.core.analytics.DelayMonitoringHelper
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Locale

/**
 * Simple convenience wrapper over [PlayerController] to start playback from list containers
 */
class PlayerHelper(
    private val playerController: PlayerController,
    private val context: Context
) {

    /**
     * The toggle check runs only when Auth.isAllowPlay() is true; otherwise the method always goes
     * on to load the list. Any player state other than PLAYING or PAUSED also goes on to load, so
     * a stopped or failed player reloads and plays.
     */
    private fun setAndPlay(list: List<IPlayable>, pos: Int, mode: PlayerMode, listInfo: ListInfo) {
        // Special case: the same list and track is requested again, so toggle pause/play
        if (Auth.isAllowPlay()) {
            val currentListInfo = playerController.orderController.currentListInfo().value
            // A repeat needs both the list id and the id of the track at pos to match. Lists built
            // with id 0 (generic, single-track and radio) all share that id, so picking the same
            // track from two such lists counts as a repeat and toggles instead of reloading.
            if (currentListInfo != null && currentListInfo.id == listInfo.id && playerController.orderController.currentPlayable().value?.id == list.getOrNull(pos)?.id) {
                when (playerController.playerState.value) {
                    PlayerState.PLAYING -> { playerController.pause(); return }
                    PlayerState.PAUSED -> { playerController.play(); return }
                    else -> { /* will set list and play */ }
                }
            }
        }
        playerController.orderController.setListInfo(listInfo)
        playerController.orderController.setList(list, mode, pos)
        // Only track mode is gated by Auth, and station lists always reach play(). The list and
        // its info were already stored above, so a refused track list stays loaded in the order
        // controller without being played.
        if (mode == PlayerMode.tracks && !Auth.isAllowPlay()) {
            Auth.performActionForAllowPlay()
            // Observers of the controller's error value see NOT_AUTHORIZED after the permission
            // request has been started.
            playerController.error.value = PlayerErrorType.NOT_AUTHORIZED
        } else {
            if (mode == PlayerMode.tracks) {
                // list[pos] throws IndexOutOfBoundsException when pos is outside the list, so
                // track-mode callers must pass a valid index. Station mode skips this lookup.
                DelayMonitoringHelper.prepareToMonitor(list[pos].id)
            }
            playerController.play()
        }
    }

    /**
     * An album has a single name, so that name is used for every language.
     */
    fun playAlbum(album: Album, tracks: List<IPlayable>, pos: Int) {
        setAndPlay(
            tracks,
            pos,
            PlayerMode.tracks,
            ListInfo(
                id = album.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to album.name,
                    Locale.Language.ENGLISH to album.name,
                    Locale.Language.RUSSIAN to album.name,
                    Locale.Language.KAZAKH to album.name,
                    Locale.Language.UZBEK to album.name,
                    Locale.Language.TAJIK to album.name,
                    Locale.Language.UKRAINIAN to album.name
                ),
                type = ListInfo.Type.ALBUM
            )
        )
    }

    /**
     * UNDEFINED and ENGLISH get en_title and RUSSIAN gets title. KAZAKH, UZBEK, TAJIK and
     * UKRAINIAN all get kz_title.
     */
    fun playSelection(selection: Selection, tracks: List<IPlayable>, pos: Int) {
        setAndPlay(
            tracks,
            pos,
            PlayerMode.tracks,
            ListInfo(
                id = selection.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to selection.en_title,
                    Locale.Language.ENGLISH to selection.en_title,
                    Locale.Language.RUSSIAN to selection.title,
                    Locale.Language.KAZAKH to selection.kz_title,
                    Locale.Language.UZBEK to selection.kz_title,
                    Locale.Language.TAJIK to selection.kz_title,
                    Locale.Language.UKRAINIAN to selection.kz_title
                ),
                type = ListInfo.Type.SELECTION
            )
        )
    }

    /**
     * The playlist title is used for every language, and the list is typed PLAYLIST.
     */
    fun playPlaylist(playlist: Playlist, tracks: List<IPlayable>, pos: Int) {
        setAndPlay(
            tracks,
            pos,
            PlayerMode.tracks,
            ListInfo(
                id = playlist.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to playlist.title,
                    Locale.Language.ENGLISH to playlist.title,
                    Locale.Language.RUSSIAN to playlist.title,
                    Locale.Language.KAZAKH to playlist.title,
                    Locale.Language.UZBEK to playlist.title,
                    Locale.Language.TAJIK to playlist.title,
                    Locale.Language.UKRAINIAN to playlist.title
                ),
                type = ListInfo.Type.PLAYLIST
            )
        )
    }

    /**
     * Used for lists with no owning container: id 0, the app name for every language, and type
     * UNKNOWN.
     */
    fun playGeneric(tracks: List<IPlayable>, pos: Int) {
        val name = context.getString(R.string.app_name)
        setAndPlay(
            tracks,
            pos,
            PlayerMode.tracks,
            ListInfo(
                id = 0,
                names = mapOf(
                    Locale.Language.UNDEFINED to name,
                    Locale.Language.ENGLISH to name,
                    Locale.Language.RUSSIAN to name,
                    Locale.Language.KAZAKH to name,
                    Locale.Language.UZBEK to name,
                    Locale.Language.TAJIK to name,
                    Locale.Language.UKRAINIAN to name
                ),
                type = ListInfo.Type.UNKNOWN
            )
        )
    }

    /**
     * The person's name is used for every language, and the list id is the person's id.
     */
    fun playPeople(people: People, tracks: List<IPlayable>, pos: Int) {
        setAndPlay(
            tracks,
            pos,
            PlayerMode.tracks,
            ListInfo(
                id = people.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to people.name,
                    Locale.Language.ENGLISH to people.name,
                    Locale.Language.RUSSIAN to people.name,
                    Locale.Language.KAZAKH to people.name,
                    Locale.Language.UZBEK to people.name,
                    Locale.Language.TAJIK to people.name,
                    Locale.Language.UKRAINIAN to people.name
                ),
                type = ListInfo.Type.PEOPLE
            )
        )
    }

    /**
     * Wraps the track in a one-element list starting at index 0, so the repeat check compares
     * against this track under list id 0.
     */
    fun playOneTrack(track: IPlayable) {
        val name = context.getString(R.string.app_name)
        setAndPlay(
            listOf(track),
            0,
            PlayerMode.tracks,
            ListInfo(
                id = 0,
                names = mapOf(
                    Locale.Language.UNDEFINED to name,
                    Locale.Language.ENGLISH to name,
                    Locale.Language.RUSSIAN to name,
                    Locale.Language.KAZAKH to name,
                    Locale.Language.UZBEK to name,
                    Locale.Language.TAJIK to name,
                    Locale.Language.UKRAINIAN to name
                ),
                type = ListInfo.Type.UNKNOWN
            )
        )
    }

    /**
     * Uses station mode, so playback skips the Auth gate and delay monitoring. The list is typed
     * RADIO with id 0 and the app name as its title.
     */
    fun playRadio(stations: List<IPlayable>, pos: Int) {
        val name = context.getString(R.string.app_name)
        setAndPlay(
            stations,
            pos,
            PlayerMode.station,
            ListInfo(
                id = 0,
                names = mapOf(
                    Locale.Language.UNDEFINED to name,
                    Locale.Language.ENGLISH to name,
                    Locale.Language.RUSSIAN to name,
                    Locale.Language.KAZAKH to name,
                    Locale.Language.UZBEK to name,
                    Locale.Language.TAJIK to name,
                    Locale.Language.UKRAINIAN to name
                ),
                type = ListInfo.Type.RADIO
            )
        )
    }
}
