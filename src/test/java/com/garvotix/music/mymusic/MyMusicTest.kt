/*
 * Tests the My Music tab. The first test puts likes and a playlist in the database and on the
 * server, syncs, opens the tab and then its albums' more screen, and checks the texts listed. The
 * second test checks that unliking and liking again leaves one entry in the liked list. The third
 * test checks the guest view. openTab taps the bottom item and waits until a FragmentMyMusic has a
 * view.
 */
package com.garvotix.music.mymusic

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.SyncRun
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.mymusic.ui.FragmentMyMusic
import com.garvotix.music.mymusic.ui.FragmentMyMusicMore
import com.garvotix.music.texts
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyMusicTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    private fun openTab(main: ActivityMain): View {
        main.findViewById<View>(R.id.nav_my_music).performClick()
        // The fragment can exist before its view, so waiting on the view keeps requireView below
        // from throwing.
        assertTrue(AppRun.until { main.supportFragmentManager.fragments.any { it is FragmentMyMusic && it.view != null } })
        return main.supportFragmentManager.fragments.first { it is FragmentMyMusic }.requireView()
    }

    @Test
    fun likedTrackAlbumAndNewPlaylistAreListedAndShowAllListsEveryAlbum() {
        SyncRun.subscriber("998901250001")
        val first = API.getAlbumFull(10).value!!
        val second = API.getAlbumFull(11).value!!
        // The likes go into the local database and the playlist onto the server, so the tab's
        // content depends on the sync below.
        DB.instance().likeTrack(first.tracks[0])
        DB.instance().likeAlbum(first)
        DB.instance().likeAlbum(second)
        val id = API.createPlaylist("Mine", false).value!!
        API.addTracksToPlaylist(id, first.tracks[0].id)
        val main = AppRun.launch()[1] as ActivityMain
        SyncRun.likesAndPlaylists()

        val tab = openTab(main)
        assertTrue(AppRun.until {
            // The texts are gathered from the whole tab: the track name, the first album's name
            // and the playlist title must all appear.
            AppRun.texts(tab).containsAll(listOf(first.tracks[0].name, first.name, "Mine"))
        })

        // more_button is looked up inside the albums section, so the albums list is the one
        // opened.
        tab.findViewById<View>(R.id.albums).findViewById<View>(R.id.more_button).performClick()
        assertTrue(AppRun.until { main.supportFragmentManager.fragments.any { it is FragmentMyMusicMore && it.view != null } })
        val more = main.supportFragmentManager.fragments.first { it is FragmentMyMusicMore }.requireView()
        assertTrue(AppRun.until { AppRun.texts(more).containsAll(listOf(first.name, second.name)) })
        // Exactly two items, one for each liked album.
        assertEquals(2, more.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
    }

    @Test
    fun aTrackUnlikedAndLikedAgainStaysInTheLikedList() {
        SyncRun.subscriber("998901250002")
        val track = API.getAlbumFull(10).value!!.tracks[0]
        DB.instance().likeTrack(track)
        SyncRun.likesAndPlaylists() // the like is on the server and comes back from it

        DB.instance().unlikeTrack(track.id)
        DB.instance().likeTrack(track)
        // Unliking and then liking again must leave a single entry, not zero or two.
        assertEquals(listOf(track.id), DB.instance().likedTracks.map { it.id })
    }

    @Test
    fun guestIsAskedToSignIn() {
        // No subscriber is set up here, so the app launches as a guest.
        val main = AppRun.launch()[1] as ActivityMain
        val tab = openTab(main)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.authorize_button).visibility)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.my_music_only_authorized_text).visibility)
        // Guests get the sign-in prompt instead of the content list.
        assertEquals(View.GONE, tab.findViewById<View>(R.id.refresher).visibility)
    }
}
