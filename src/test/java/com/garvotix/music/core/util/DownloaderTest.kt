/*
 * Robolectric tests for offline downloads. A screen's menu, a row's download button or a like asks
 * for a download, and sync() then runs each queued SyncService start to its end. Results are
 * checked through LocalStorageUtils files and the DB download records. Most tests follow the same
 * order: subscribe an account, open a screen, trigger the download, call sync(), then assert.
 * Prefs.isOffline is shared across the JVM and is reset after each test, while backend failures
 * are set and cleared inside the tests that use them.
 */
package com.garvotix.music.core.util

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.ScreenRun
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncRun
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.holder.SelectionCarouselItemHolder
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.player.PlayerTest
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.ui.BottomMenuFragment
import com.garvotix.music.mymusic.ui.FragmentMyMusic
import com.garvotix.music.playlist.ui.FragmentPlaylist
import com.garvotix.music.runUpdater
import com.garvotix.music.selection.ui.FragmentSelection
import com.garvotix.music.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Downloads for offline listening, from the album screen and its menu, fetched by SyncService from the backend. */
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs once before any test; only the call's own effect is used.
            AppRun.backend()
        }
    }

    @After
    fun settle() {
        ScreenRun.settle()
        KoinJavaComponent.get(Prefs::class.java).isOffline = false // the setting outlives the test in this JVM
    }

    /**
     * Storage is looked up from Koin again on every access, not held across tests.
     */
    private val storage get() = KoinJavaComponent.get(LocalStorageUtils::class.java)
    /**
     * Keeps only the ids that have a file, in the given order. For example files(110, 111) returns
     * [110, 111] when both exist, [] when neither does, and [110] after 111 alone is removed.
     */
    private fun files(vararg ids: Int) = ids.filter { storage.findTrackFile(it) != null }

    /**
     * Waits for a non-empty track list rather than only a view, so callers can index rows and
     * tracks right away. Passing an existing main reuses that activity instead of launching again.
     */
    private fun openAlbum(id: Int, main: ActivityMain = AppRun.launch()[1] as ActivityMain): Pair<ActivityMain, FragmentAlbum> {
        KoinJavaComponent.get(Navigation::class.java).showAlbum(id, -1)
        var album: FragmentAlbum? = null
        assertTrue(AppRun.until { album = ScreenRun.shown(main); album?.vm?.tracks?.value?.isNotEmpty() == true })
        return main to album!!
    }

    /** Presses the download (or remove) item of the menu of the screen (album, selection, playlist). */
    private fun menuDownload(main: ActivityMain, screen: Fragment) {
        screen.requireView().findViewById<View>(R.id.btn_menu).performClick()
        assertTrue(AppRun.until { ScreenRun.shown<BottomMenuFragment>(main)?.view != null }) // the playlist's menu reads its tracks first
        // The same container adds the download the first time and removes it when the screen is
        // already downloaded, as the removal test shows.
        ScreenRun.shown<BottomMenuFragment>(main)!!.requireView().findViewById<View>(R.id.download_container).performClick()
        ScreenRun.settle()
    }

    /** Likes the track from its menu; the first like asks whether liked tracks are to be downloaded. */
    private fun likeFromMenu(main: ActivityMain, track: Track, download: Boolean? = null) {
        // idle() lets the menu fragment attach, so the lookup by tag finds it.
        KoinJavaComponent.get(Navigation::class.java).showTrackMenu(track, null)
        AppRun.idle()
        (main.supportFragmentManager.findFragmentByTag("BottomMenuFragment") as BottomMenuFragment)
            .requireView().findViewById<View>(R.id.like_container).performClick()
        assertTrue(AppRun.until { DB.instance().isTrackLiked(track.id) })
        // A null answer means no dialog is expected, which is the case for every like after the
        // first.
        if (download == null) return
        val answer = if (download) R.id.b_positive_answer else R.id.b_negative_answer
        assertTrue(AppRun.until { ShadowDialog.getShownDialogs().any { it.findViewById<View>(answer) != null } })
        // The last dialog holding the answer button is chosen, so an older dialog still in the
        // shown list is not pressed.
        ShadowDialog.getShownDialogs().last { it.findViewById<View>(answer) != null }.findViewById<View>(answer).performClick()
        AppRun.idle()
    }

    /** Runs each SyncService start that was asked for, to its end, as the system would. */
    private fun sync() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // nextStartedService removes each queued start; the loop stops when none are left.
            val intent = shadowOf(app).nextStartedService ?: break
            // Starts of other services are dropped, not run.
            if (intent.component?.className != SyncService::class.java.name) continue
            // Each intent gets a fresh service instance that is created and started with flags 0
            // and start id 1.
            val service = Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1).get()
            // shutdown() accepts no new work, then awaitTermination waits up to 30 seconds for the
            // queued downloads to finish. idle() afterwards delivers any main-thread results they
            // posted.
            service.executor.shutdown()
            service.executor.awaitTermination(30, TimeUnit.SECONDS)
            AppRun.idle()
        }
    }

    @Test
    fun downloadingAnAlbumPutsItsTracksInLocalStorage() {
        ScreenRun.subscribe("77010001501")
        val (main, album) = openAlbum(10)
        menuDownload(main, album)
        sync()

        // All three tracks of album 10 must have files after one sync.
        assertEquals(listOf(100, 101, 102), files(100, 101, 102))
        assertTrue(DB.instance().getDownload(2, 10)!!.isCompleted)
        // The screen shows the downloaded state without being reopened.
        assertTrue(AppRun.until { album.requireView().findViewById<View>(R.id.download_status).visibility == View.VISIBLE })
    }

    @Test
    fun anAlbumWhoseTrackFailsToDownloadIsNotMarkedDownloaded() {
        ScreenRun.subscribe("77010001510")
        val (main, album) = openAlbum(12)
        // The failure is set after the album has loaded, so only fetching the track URL fails, not
        // the screen.
        AppRun.backend().failMethod("track.GetUrl")
        menuDownload(main, album)
        sync()
        AppRun.backend().clearFailures()

        // A download record for album 12 still exists, but it is not completed.
        assertFalse(DB.instance().getDownload(2, 12)!!.isCompleted)
    }

    @Test
    fun removingTheAlbumsDownloadDeletesItsFiles() {
        ScreenRun.subscribe("77010001502")
        val (main, album) = openAlbum(11)
        menuDownload(main, album)
        sync()
        assertEquals(listOf(110, 111), files(110, 111))

        // A second press on the same menu removes the download, deleting the files and the DB
        // record.
        menuDownload(main, album)
        sync()
        assertEquals(emptyList<Int>(), files(110, 111))
        assertFalse(DB.instance().hasDownload(2, 11))
    }

    @Test
    fun offlineADownloadedTrackPlaysAndAnotherIsRefused() {
        ScreenRun.subscribe("77010001503")
        val (_, album) = openAlbum(12)
        val rows = ScreenRun.rows(album.requireView().findViewById<RecyclerView>(R.id.recycler_view))
        // Only the first row's button is pressed, so 121 must stay without a file.
        rows[0].findViewById<View>(R.id.download).performClick()
        ScreenRun.settle()
        sync()
        assertEquals(listOf(120), files(120, 121))

        KoinJavaComponent.get(Prefs::class.java).isOffline = true
        PlayerTest.controller.orderController.setRepeat(PlayerRepeat.ONE) // the stand-in's audio lasts seconds: no move on to the next track
        // Row 0 is track 120, which has a file and so may play offline.
        rows[0].performClick()
        assertEquals(120, PlayerTest.current())
        assertTrue("the downloaded track", AppRun.until { PlayerTest.controller.playerState.value == PlayerState.PLAYING })

        // Row 1 has no file; offline it must not play, and the refusal toast text is checked
        // instead.
        rows[1].performClick()
        AppRun.idle()
        assertNotEquals(PlayerState.PLAYING, PlayerTest.controller.playerState.value)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(RuntimeEnvironment.getApplication().getString(R.string.label_only_downloaded_available)))
    }

    @Test
    fun aUserWithoutSubscriptionCannotDownload() {
        // Signed in without a subscription: the menu press must open ActivityAuth and record or
        // fetch nothing.
        DataTestEnv.signIn("77010001504")
        val (main, album) = openAlbum(10)
        menuDownload(main, album)
        sync()

        assertEquals(ActivityAuth::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        assertFalse(DB.instance().hasDownload(2, 10))
        assertEquals(emptyList<Int>(), files(100, 101, 102))
    }

    @Test
    fun likedTracksAreDownloadedOnceTheLikeDialogIsAnsweredYes() {
        ScreenRun.subscribe("77010001505")
        val (main, album) = openAlbum(13)
        val tracks = album.vm.tracks.value!!
        likeFromMenu(main, tracks[0], download = true)
        // After answering yes to the first like's dialog, a later like is downloaded without
        // asking, which the wait for track 131's record shows.
        likeFromMenu(main, tracks[1])
        assertTrue(AppRun.until { DB.instance().hasDownload(1, 131) })
        sync()

        assertEquals(listOf(130, 131), files(130, 131))
    }

    @Test
    fun downloadAllInThePlayerDownloadsThePlayedLikedTracks() {
        ScreenRun.subscribe("77010001506")
        val (main, album) = openAlbum(11)
        val tracks = album.vm.tracks.value!!
        // Answering no means likes are not downloaded; the player's download-all control must
        // fetch them instead.
        likeFromMenu(main, tracks[0], download = false)
        likeFromMenu(main, tracks[1])
        main.findViewById<View>(R.id.nav_my_music).performClick()
        var liked: RecyclerView? = null
        assertTrue(AppRun.until {
            liked = ScreenRun.shown<FragmentMyMusic>(main)?.view?.findViewById<View>(R.id.tracks)?.findViewById(R.id.recycler_view)
            liked?.adapter?.itemCount == 2
        })
        ScreenRun.rows(liked!!)[0].performClick() // the newest like is on top
        AppRun.idle()
        // Track 111 was liked last, so it is the top row tapped above.
        assertEquals(111, PlayerTest.current())
        PlayerTest.controller.pause() // the stand-in's audio lasts seconds: the player would load the next track during the sync
        main.findViewById<View>(R.id.tracklist_download_all).performClick()
        // Download-all records both liked tracks, not only the one playing.
        assertTrue(AppRun.until { DB.instance().hasDownload(1, 110) && DB.instance().hasDownload(1, 111) })
        sync()

        assertEquals(listOf(110, 111), files(110, 111))
    }

    @Test
    fun aDownloadedTrackTheServerNoLongerOffersIsRemoved() {
        ScreenRun.subscribe("77010001507")
        val (_, album) = openAlbum(14)
        val rows = ScreenRun.rows(album.requireView().findViewById<RecyclerView>(R.id.recycler_view))
        rows.forEach { it.findViewById<View>(R.id.download).performClick() }
        assertTrue(AppRun.until { DB.instance().hasDownload(1, 140) && DB.instance().hasDownload(1, 141) })
        sync()
        assertEquals(listOf(140, 141), files(140, 141))

        // The backend stops offering 141, and the next sync must delete its file and DB record
        // while keeping 140.
        AppRun.backend().withdrawTrack(141)
        AppRun.launch() // the next start syncs the downloads
        sync()
        assertEquals(listOf(140), files(140, 141))
        assertFalse(DB.instance().hasDownload(1, 141))
    }

    @Test
    fun downloadingASelectionFromItsMenuFetchesItsTracksAndMarksItInTheCatalogSlider() {
        ScreenRun.subscribe("77010001508")
        val main = AppRun.launch()[1] as ActivityMain
        // The updater must finish so that selection 20 is available before navigating to it.
        assertTrue(AppRun.runUpdater())
        KoinJavaComponent.get(Navigation::class.java).showSelection(20)
        var selection: FragmentSelection? = null
        assertTrue(AppRun.until { selection = ScreenRun.shown(main); selection?.vm?.tracks?.value?.isNotEmpty() == true })
        menuDownload(main, selection!!)
        sync()

        // Files 100, 110 and 130 are the selection's tracks, drawn from several albums.
        assertEquals(listOf(100, 110, 130), files(100, 110, 130))
        assertTrue(DB.instance().getDownload(4, 20)!!.isCompleted)
        assertTrue(AppRun.until { selection!!.requireView().findViewById<View>(R.id.download_status).visibility == View.VISIBLE })

        main.onBackPressedDispatcher.onBackPressed()
        // Collects the view and all its descendants depth-first, so every RecyclerView in the
        // window is searched.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())
        assertTrue(AppRun.until {
            // Passes once any carousel holder bound to selection 20 shows its download status.
            views(main.window.decorView).filterIsInstance<RecyclerView>().flatMap { list -> (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) } }
                .any { it is SelectionCarouselItemHolder && it.selection?.id == 20 && it.itemView.findViewById<View>(R.id.download_status).visibility == View.VISIBLE }
        })
    }

    @Test
    fun downloadingAPlaylistFromItsMenuFetchesItsTracks() {
        ScreenRun.subscribe("77010001509")
        // The playlist is created on the backend, and likesAndPlaylists then copies it into the
        // local DB. single() throws unless the user has exactly one playlist.
        val id = API.createPlaylist("Road", false).value!!
        API.addTracksToPlaylist(id, 121)
        val main = AppRun.launch()[1] as ActivityMain
        SyncRun.likesAndPlaylists()
        KoinJavaComponent.get(Navigation::class.java).showPlaylist(DB.instance().getUserPlaylists(Auth.getUser().id).single())
        var playlist: FragmentPlaylist? = null
        assertTrue(AppRun.until { playlist = ScreenRun.shown(main); playlist?.vm?.tracks?.value?.isNotEmpty() == true })
        menuDownload(main, playlist!!)
        sync()

        assertEquals(listOf(121), files(121))
        assertTrue(DB.instance().getDownload(3, id)!!.isCompleted)
        assertTrue(AppRun.until { playlist!!.requireView().findViewById<View>(R.id.download_status).visibility == View.VISIBLE })
    }

    @Test
    fun theProfilesOfflineSwitchLeavesOnlyDownloadedTracksToPlay() {
        ScreenRun.subscribe("77010001510")
        val (main, album) = openAlbum(13)
        KoinJavaComponent.get(Navigation::class.java).showSettings()
        AppRun.idle()
        // The switch is marked pressed before the click, and the click must turn Prefs.isOffline
        // on.
        main.findViewById<View>(R.id.offline_switch).apply { isPressed = true }.performClick()
        assertTrue(KoinJavaComponent.get(Prefs::class.java).isOffline)

        main.onBackPressed()
        AppRun.idle()
        // Track 130 of album 13 was never downloaded, so with the switch on it must be refused
        // with the same toast.
        ScreenRun.rows(album.requireView().findViewById<RecyclerView>(R.id.recycler_view))[0].performClick()
        AppRun.idle()
        assertNotEquals(PlayerState.PLAYING, PlayerTest.controller.playerState.value)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(main.getString(R.string.label_only_downloaded_available)))
    }
}
