/*
 * Turns navigation and playback requests into local broadcasts. Each public method builds an
 * Intent whose action is one of the companion constants, puts the entity or id under a matching
 * extra key, and sends it through bm, so only receivers registered in this process see it. Nothing
 * is returned and no state is kept between calls. A listener for an action must read the extras
 * with the same keys and types written here. Some actions carry different extras depending on
 * which overload was called, and the track, album and selection menus nest their extras in a
 * Bundle.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import java.util.ArrayList

class Navigation(val bm: LocalBroadcastManager,
                 val context: Context) {


    /**
     * Each action and extra value is the string of its own name. An extra key can be reused across
     * actions: EXTRA_PLAYLIST is written by both showPlaylist and showPlaylistMenu, so its meaning
     * comes from the action it travels with.
     */
    companion object {

        const val ACTION_SHOW_SELECTION = "ACTION_SHOW_SELECTION"
        const val EXTRA_SELECTION_ID = "EXTRA_SELECTION_ID"
        const val EXTRA_SELECTION = "EXTRA_SELECTION"

        const val ACTION_SHOW_ALBUM = "ACTION_SHOW_ALBUM"
        const val EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID"
        const val EXTRA_TRACK_ID = "EXTRA_TRACK_ID"
        const val EXTRA_ALBUM = "EXTRA_ALBUM"

        const val ACTION_SHOW_PLAYLIST = "ACTION_SHOW_PLAYLIST"
        const val EXTRA_PLAYLIST = "EXTRA_PLAYLIST"

        const val ACTION_SHOW_PEOPLE = "ACTION_SHOW_PEOPLE"
        const val EXTRA_PEOPLE = "EXTRA_PEOPLE"

        const val ACTION_SHOW_ARTIST_FROM_PLAYER = "ACTION_SHOW_ARTIST_FROM_PLAYER"
        const val EXTRA_ARTISTS_LIST = "EXTRA_ARTISTS_LIST"

        const val ACTION_SHOW_PEOPLE_TRACKS = "ACTION_SHOW_PEOPLE_TRACKS"
        const val EXTRA_PEOPLE_TRACKS = "EXTRA_PEOPLE_TRACKS"
        const val EXTRA_PEOPLE_ID = "EXTRA_PEOPLE_ID"

        const val ACTION_SHOW_PEOPLE_SELECTIONS = "ACTION_SHOW_PEOPLE_SELECTIONS"
        const val EXTRA_PEOPLE_SELECTIONS = "EXTRA_PEOPLE_SELECTIONS"

        const val ACTION_SHOW_SEARCH = "ACTION_SHOW_SEARCH"

        const val ACTION_SHOW_SEARCH_MORE = "ACTION_SHOW_SEARCH_MORE"
        const val EXTRA_SEARCH_MORE_CONTENT_TYPE = "EXTRA_SEARCH_MORE_CONTENT_TYPE"


        const val ACTION_SHOW_MY_MUSIC = "ACTION_SHOW_MY_MUSIC"

        const val ACTION_SHOW_MY_MUSIC_MORE = "ACTION_SHOW_MY_MUSIC_MORE"

        const val ACTION_SHOW_TRACK_MENU = "ACTION_SHOW_TRACK_MENU"
        const val EXTRA_TRACK_BUNDLE = "EXTRA_TRACK_BUNDLE"
        const val EXTRA_TRACK = "EXTRA_TRACK"
        const val EXTRA_TRACK_PARENT_PLAYLIST = "EXTRA_TRACK_PARENT_PLAYLIST"
        const val EXTRA_TRACK_PARENT_TYPE = "EXTRA_TRACK_PARENT_TYPE"

        const val ACTION_SEARCH_ON_BACK_PRESSED = "ACTION_SEARCH_ON_BACK_PRESSED"

        const val ACTION_SHOW_ALBUM_MENU = "ACTION_SHOW_ALBUM_MENU"
        const val EXTRA_ALBUM_BUNDLE = "EXTRA_ALBUM_BUNDLE"

        const val ACTION_SHOW_SELECTION_MENU = "ACTION_SHOW_SELECTION_MENU"
        const val EXTRA_SELECTION_BUNDLE = "EXTRA_SELECTION_BUNDLE"

        const val ACTION_SHOW_PEOPLE_MENU = "ACTION_SHOW_PEOPLE_MENU"
        const val EXTRA_FROM_PEOPLE_FRAGMENT = "EXTRA_FROM_PEOPLE_FRAGMENT"


        const val ACTION_SHOW_PLAYLIST_MENU = "ACTION_SHOW_PLAYLIST_MENU"

        const val ACTION_SHOW_ADDTOPLAYLIST_MENU = "ACTION_SHOW_ADDTOPLAYLIST_MENU"

        const val ACTION_SHOW_RECOMMENDATIONS_MORE = "ACTION_SHOW_RECOMMENDATIONS_MORE"
        const val EXTRA_RECOMMENDATIONS_SHOWCASE = "EXTRA_RECOMMENDATIONS_SHOWCASE"

        const val ACTION_PLAY_ALBUM = "ACTION_PLAY_ALBUM"
        const val EXTRA_PLAY_ALBUM_ID = "EXTRA_PLAY_ALBUM_ID"
        const val EXTRA_PLAY_ALBUM = "EXTRA_PLAY_ALBUM"

        const val ACTION_PLAY_PLAYLIST = "ACTION_PLAY_PLAYLIST"
        const val EXTRA_PLAY_PLAYLIST_ID = "EXTRA_PLAY_PLAYLIST_ID"

        const val ACTION_PLAY_SELECTION = "ACTION_PLAY_SELECTION"
        const val EXTRA_PLAY_SELECTION_ID = "EXTRA_PLAY_SELECTION_ID"
        const val EXTRA_PLAY_SELECTION = "EXTRA_PLAY_SELECTION"

        const val ACTION_SHOW_4G_BONUS = "ACTION_SHOW_4G_BONUS"


        const val ACTION_SHOW_SETTINGS = "ACTION_SHOW_SETTINGS"

        const val ACTION_SHOW_EXTRA_SETTINGS = "ACTION_SHOW_EXTRA_SETTINGS"

        const val ACTION_SHOW_SUBSCRIPTION_MANAGEMENT = "ACTION_SHOW_SUBSCRIPTION_MANAGEMENT"

        const val ACTION_SHOW_FEEDBACK = "ACTION_SHOW_FEEDBACK"

        const val ACTION_SHOW_ABOUT_SERVICE = "ACTION_SHOW_ABOUT_SERVICE"

        const val ACTION_SHOW_SELECT_GENRES = "ACTION_SHOW_SELECT_GENRES"

        const val ACTION_SHOW_SERVICE_RULES = "ACTION_SHOW_SERVICE_RULES"




    }

    fun showSettings() {

        bm.sendBroadcast(Intent(ACTION_SHOW_SETTINGS))
    }

    fun showSelectGenres() {

        bm.sendBroadcast(Intent(ACTION_SHOW_SELECT_GENRES))
    }

    fun showSelection(selection: Selection) {
        // Shares ACTION_SHOW_SELECTION with the id overload below but stores the whole object
        // under EXTRA_SELECTION instead of EXTRA_SELECTION_ID, so each such intent carries exactly
        // one of the two keys.
        val intent = Intent(ACTION_SHOW_SELECTION)
        intent.putExtra(EXTRA_SELECTION, selection)
        bm.sendBroadcast(intent)
    }

    fun showSelection(selectionId: Int) {
        val intent = Intent(ACTION_SHOW_SELECTION)
        intent.putExtra(EXTRA_SELECTION_ID, selectionId)
        bm.sendBroadcast(intent)
    }

    fun showAlbum(album: Album) {
        val intent = Intent(ACTION_SHOW_ALBUM)
        // The cast makes Kotlin pick the putExtra(String, Parcelable) overload, so the album is
        // written as a Parcelable and must be read back as one.
        intent.putExtra(EXTRA_ALBUM, album as Parcelable)
        bm.sendBroadcast(intent)
    }

    /**
     * trackId is always written, even when the caller omits it. For example, showAlbum(42) sends
     * EXTRA_ALBUM_ID = 42 and EXTRA_TRACK_ID = -1, so -1 marks that no track was named.
     */
    fun showAlbum(albumId: Int, trackId: Int = -1) {
        val intent = Intent(ACTION_SHOW_ALBUM)
        intent.putExtra(EXTRA_ALBUM_ID, albumId)
        intent.putExtra(EXTRA_TRACK_ID, trackId)
        bm.sendBroadcast(intent)
    }

    fun showPlaylist(playlist: Playlist) {
        val intent = Intent(ACTION_SHOW_PLAYLIST)
        intent.putExtra(EXTRA_PLAYLIST, playlist)
        bm.sendBroadcast(intent)
    }

    fun showPeople(people: People) {
        val intent = Intent(ACTION_SHOW_PEOPLE)
        intent.putExtra(EXTRA_PEOPLE, people)
        bm.sendBroadcast(intent)
    }

    fun showArtistFromPlayer(artists: List<People>) {
        // An empty list sends nothing at all, so no ACTION_SHOW_ARTIST_FROM_PLAYER intent is sent
        // without at least one artist.
        if (artists.isNotEmpty()) {
            val intent = Intent(ACTION_SHOW_ARTIST_FROM_PLAYER)
            // putParcelableArrayListExtra takes an ArrayList, so the incoming List is copied into
            // one here.
            intent.putParcelableArrayListExtra(EXTRA_ARTISTS_LIST, ArrayList(artists))
            bm.sendBroadcast(intent)
        }
    }

    fun showPeopleTracks(peopleId: Int, trackList: List<Track>) {
        val intent = Intent(ACTION_SHOW_PEOPLE_TRACKS)
        intent.putParcelableArrayListExtra(EXTRA_PEOPLE_TRACKS, ArrayList(trackList))
        intent.putExtra(EXTRA_PEOPLE_ID, peopleId)
        bm.sendBroadcast(intent)
    }

    fun showPeopleSelections(selectionList: List<Selection>) {
        val intent = Intent(ACTION_SHOW_PEOPLE_SELECTIONS)
        intent.putParcelableArrayListExtra(EXTRA_PEOPLE_SELECTIONS, ArrayList(selectionList))
        bm.sendBroadcast(intent)
    }

    fun showSearch() {
        val intent = Intent(ACTION_SHOW_SEARCH)
        bm.sendBroadcast(intent)
    }

    fun showSearchMore(contentType: DataType) {
        val intent = Intent(ACTION_SHOW_SEARCH_MORE)
        intent.putExtra(EXTRA_SEARCH_MORE_CONTENT_TYPE, contentType)
        bm.sendBroadcast(intent)
    }

    fun showMyMusicMore() {

        bm.sendBroadcast(Intent(ACTION_SHOW_MY_MUSIC_MORE))
    }




    /**
     * Not implemented; always throws.
     */
    fun showAuth(): Nothing = TODO()

    fun showTrackMenu(track: Track, playlist: Playlist?) {

        val intent = Intent(ACTION_SHOW_TRACK_MENU)
        // Unlike most methods here, the track, its parent type and an optional parent playlist go
        // into a nested Bundle. That Bundle is then attached to the intent as the single
        // EXTRA_TRACK_BUNDLE extra.
        val bundle = Bundle()
        bundle.putParcelable(EXTRA_TRACK, track)

        // With a playlist, the bundle gets EXTRA_TRACK_PARENT_PLAYLIST and type PLAYLIST. Without
        // one, it gets type COMMON and no playlist key, so EXTRA_TRACK_PARENT_TYPE is present in
        // every case.
        if (playlist != null ) {
            bundle.putParcelable(EXTRA_TRACK_PARENT_PLAYLIST, playlist)
            bundle.putSerializable(EXTRA_TRACK_PARENT_TYPE, TrackHolderParentType.PLAYLIST)
        } else {
            bundle.putSerializable(EXTRA_TRACK_PARENT_TYPE, TrackHolderParentType.COMMON)
        }


        intent.putExtra(EXTRA_TRACK_BUNDLE, bundle)

        bm.sendBroadcast(intent)
    }

    fun showAlbumMenu(album: Album?) {

        val intent = Intent(ACTION_SHOW_ALBUM_MENU)

        val bundle = Bundle()
        // A null album is still written, as a null value under EXTRA_ALBUM inside the bundle. Here
        // EXTRA_ALBUM is a key in the bundle, whereas showAlbum puts it on the intent itself.
        bundle.putParcelable(EXTRA_ALBUM, album)
        intent.putExtra(EXTRA_ALBUM_BUNDLE, bundle)

        bm.sendBroadcast(intent)
    }

    fun showSelectionMenu(selection: Selection?) {

        val intent = Intent(ACTION_SHOW_SELECTION_MENU)

        val bundle = Bundle()
        // Same layout as showAlbumMenu: the possibly null selection sits under EXTRA_SELECTION
        // inside EXTRA_SELECTION_BUNDLE.
        bundle.putParcelable(EXTRA_SELECTION, selection)
        intent.putExtra(EXTRA_SELECTION_BUNDLE, bundle)

        bm.sendBroadcast(intent)
    }

    fun showPeopleMenu(people: People?, fromPeopleFragment: Boolean) {

        val intent = Intent(ACTION_SHOW_PEOPLE_MENU)
        // The people menu uses no nested Bundle; the possibly null People and the flag go straight
        // onto the intent.
        intent.putExtra(EXTRA_PEOPLE, people)
        intent.putExtra(EXTRA_FROM_PEOPLE_FRAGMENT, fromPeopleFragment)

        bm.sendBroadcast(intent)
    }

    fun showPlaylistMenu(playlist: Playlist?) {
        val intent = Intent(ACTION_SHOW_PLAYLIST_MENU)
        intent.putExtra(EXTRA_PLAYLIST, playlist)
        bm.sendBroadcast(intent)
    }

    fun showAddToPlaylistMenu(track: Track) {
        val intent = Intent(ACTION_SHOW_ADDTOPLAYLIST_MENU)
        // Here EXTRA_TRACK is a top-level intent extra, not a key inside EXTRA_TRACK_BUNDLE as in
        // showTrackMenu.
        intent.putExtra(EXTRA_TRACK, track)
        bm.sendBroadcast(intent)
    }

    fun showRecommendationsMore() {

        bm.sendBroadcast(Intent(ACTION_SHOW_RECOMMENDATIONS_MORE))
    }

    fun showAbout() {

        bm.sendBroadcast(Intent(ACTION_SHOW_ABOUT_SERVICE))
    }

    fun showExtraSettings() {
        bm.sendBroadcast(Intent(ACTION_SHOW_EXTRA_SETTINGS))
    }

    fun showSubscriptionManagement() {
        bm.sendBroadcast(Intent(ACTION_SHOW_SUBSCRIPTION_MANAGEMENT))
    }

    fun showFeedback() {
        bm.sendBroadcast(Intent(ACTION_SHOW_FEEDBACK))
    }


    fun showServiceRules() {
        bm.sendBroadcast(Intent(ACTION_SHOW_SERVICE_RULES))
    }

    fun playAlbum(albumId: Int) {

        val intent = Intent(ACTION_PLAY_ALBUM)
        // Play actions use their own EXTRA_PLAY_* keys rather than the show keys, even where the
        // payload is the same kind of id.
        intent.putExtra(EXTRA_PLAY_ALBUM_ID, albumId)
        bm.sendBroadcast(intent)
    }

    /**
     * Like showSelection, the two playSelection overloads share one action. They differ only in
     * whether EXTRA_PLAY_SELECTION_ID or EXTRA_PLAY_SELECTION is set.
     */
    fun playSelection(selectionId: Int) {

        val intent = Intent(ACTION_PLAY_SELECTION)
        intent.putExtra(EXTRA_PLAY_SELECTION_ID, selectionId)
        bm.sendBroadcast(intent)
    }

    fun playSelection(selection: Selection) {

        val intent = Intent(ACTION_PLAY_SELECTION)
        intent.putExtra(EXTRA_PLAY_SELECTION, selection)
        bm.sendBroadcast(intent)
    }

    fun playPlaylist(playlistId: Int) {

        val intent = Intent(ACTION_PLAY_PLAYLIST)
        intent.putExtra(EXTRA_PLAY_PLAYLIST_ID, playlistId)
        bm.sendBroadcast(intent)
    }

    fun show4GBonus() {

        bm.sendBroadcast(Intent(ACTION_SHOW_4G_BONUS))
    }

    fun showMyMusic() {

        bm.sendBroadcast(Intent(ACTION_SHOW_MY_MUSIC))
    }
}
