/*
 * Covers user playlists through the UI. One test creates a playlist from a track's menu. Another
 * renames, locks and deletes one through the playlist screen's menu. A third checks that a blank
 * name is refused. addToNewPlaylist opens the track menu through Navigation, taps add to playlist
 * and fills the dialog's first EditText, and views walks a view tree to find widgets by class.
 * Server state is read through API and local state through DB. SyncRun.likesAndPlaylists is called
 * between the UI actions and the checks so that both sides agree.
 */
package com.garvotix.music.playlist

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.SyncRun
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.ui.BottomMenuFragment
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.playlist.ui.FragmentPlaylist
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /**
     * Fetches Navigation from Koin on each call.
     */
    private fun nav(): Navigation = org.koin.java.standalone.KoinJavaComponent.get(Navigation::class.java)

    /**
     * Always the first track of album 10, fetched again on each call.
     */
    private fun track(): Track = API.getAlbumFull(10).value!!.tracks[0]

    /**
     * The track menu and the playlist menu share the BottomMenuFragment tag.
     */
    private fun menu(main: ActivityMain) =
        main.supportFragmentManager.findFragmentByTag("BottomMenuFragment") as BottomMenuFragment

    /**
     * Depth-first search: a match is returned without looking inside it, a ViewGroup is searched
     * child by child, and any other view gives nothing. So first() returns the first match in
     * layout order.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else emptyList()

    /** Track menu > add to playlist > a new name > save. */
    private fun addToNewPlaylist(main: ActivityMain, track: Track, name: String) {
        nav().showTrackMenu(track, null)
        AppRun.idle()
        menu(main).requireView().findViewById<View>(R.id.add_to_playlist_container).performClick()
        AppRun.idle()
        // The add dialog is the latest one shown, and it is an AppCompat AlertDialog; the rename
        // and delete dialogs below are framework ones.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's field is not looked up by id, so the first EditText in its tree is taken.
        views(dialog.window!!.decorView, EditText::class.java).first().setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun newPlaylistFromTheTrackMenuShowsTheTrackOnThePlaylistScreen() {
        SyncRun.subscriber("998901230001")
        val main = AppRun.launch()[1] as ActivityMain
        val track = track()
        addToNewPlaylist(main, track, "Road songs")
        // Waits for the confirming toast before syncing, so the add has finished first.
        assertTrue(AppRun.until { ShadowToast.getTextOfLatestToast() == main.getString(R.string.track_added_to_playlist) })
        SyncRun.likesAndPlaylists()

        // single fails unless exactly one of the user's playlists has this title.
        val playlist = DB.instance().getUserPlaylists(Auth.getUser().id).single { it.title == "Road songs" }
        nav().showPlaylist(playlist)
        assertTrue(AppRun.until { main.supportFragmentManager.fragments.any { it is FragmentPlaylist && it.view != null } })
        val screen = main.supportFragmentManager.fragments.first { it is FragmentPlaylist }.requireView()
        // Waits for one row before reading any texts.
        assertTrue(AppRun.until { screen.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 })
        assertEquals("Road songs", screen.findViewById<TextView>(R.id.title).text.toString())
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows exist only after layout; a measure and a 1000x2000 layout make the list bind its
        // visible rows, so their TextViews can be searched.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertTrue(views(list, TextView::class.java).any { it.text.toString() == track.name })
    }

    @Test
    fun playlistMenuRenamesLocksAndDeletes() {
        SyncRun.subscriber("998901230003")
        val id = API.createPlaylist("Evening", true).value!!
        API.addTracksToPlaylist(id, 100)
        val main = AppRun.launch()[1] as ActivityMain
        SyncRun.likesAndPlaylists()
        // After the sync, the new account holds just this one playlist.
        nav().showPlaylist(DB.instance().getUserPlaylists(Auth.getUser().id).single())
        assertTrue(AppRun.until { main.supportFragmentManager.fragments.any { it is FragmentPlaylist && it.view != null } })
        val screen = main.supportFragmentManager.fragments.first { it is FragmentPlaylist }.requireView()
        assertTrue(AppRun.until { screen.findViewById<TextView>(R.id.title).text.toString() == "Evening" })
        // Reopens the menu for each action and waits until its view exists.
        fun openMenu(): View {
            screen.findViewById<View>(R.id.btn_menu).performClick()
            assertTrue(AppRun.until { main.supportFragmentManager.findFragmentByTag("BottomMenuFragment")?.view != null })
            return menu(main).requireView()
        }

        // make private: the lock dialog's "yes"
        openMenu().findViewById<View>(R.id.lock_unlock_playlist_container).performClick()
        AppRun.idle()
        // The lock dialog's confirm is the custom button_second_small view, not a standard dialog
        // button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.button_second_small).performClick()
        // The lock is checked on the server through API.
        assertTrue(AppRun.until { !API.getPlaylists().single().isPublic })

        // rename
        openMenu().findViewById<View>(R.id.rename_playlist_container).performClick()
        AppRun.idle()
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        views(rename.window!!.decorView, EditText::class.java).first().setText("Night")
        rename.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppRun.until { API.getPlaylists().single().title == "Night" })
        // The screen's title is awaited only after a sync.
        SyncRun.likesAndPlaylists()
        assertTrue(AppRun.until { screen.findViewById<TextView>(R.id.title).text.toString() == "Night" })
        // The lock from the first step still holds after the rename, so the private icon shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.private_icon).visibility)

        // delete: the screen closes and the playlist is gone after the sync
        openMenu().findViewById<View>(R.id.remove_container).performClick()
        AppRun.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // none requires the playlist fragment to be removed from the manager, not just hidden.
        assertTrue(AppRun.until { main.supportFragmentManager.fragments.none { it is FragmentPlaylist } })
        SyncRun.likesAndPlaylists()
        // After the sync, both the server list and the local list must be empty.
        assertTrue(API.getPlaylists().isEmpty())
        assertTrue(DB.instance().getUserPlaylists(Auth.getUser().id).isEmpty())
    }

    @Test
    fun emptyPlaylistNameIsRefused() {
        SyncRun.subscriber("998901230002")
        val main = AppRun.launch()[1] as ActivityMain
        // A name of only spaces must be refused just like an empty one.
        addToNewPlaylist(main, track(), "  ")
        // Waits for any toast and then checks its text, so a wrong toast fails showing its text
        // rather than timing out.
        assertTrue(AppRun.until { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(main.getString(R.string.playlist_name_not_specified), ShadowToast.getTextOfLatestToast())
        SyncRun.likesAndPlaylists()
        // Even after a sync, nothing reaches the user's playlists.
        assertTrue(DB.instance().getUserPlaylists(Auth.getUser().id).isEmpty())
    }
}
