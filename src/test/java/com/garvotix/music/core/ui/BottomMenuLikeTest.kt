/*
 * Likes tracks through a track's bottom menu and checks three effects. The local database marks
 * each track liked. The like-to-download dialog appears only after the first like. A sync puts
 * both likes in the server collection. likeFromMenu opens the menu through Koin's Navigation, taps
 * like and waits for the database.
 */
package com.garvotix.music.core.ui

import android.view.View
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.SyncRun
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.texts
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BottomMenuLikeTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    private fun likeFromMenu(main: ActivityMain, track: Track) {
        KoinJavaComponent.get(Navigation::class.java).showTrackMenu(track, null)
        AppRun.idle()
        // The menu is found by its fragment tag; the cast fails if the fragment is missing or of
        // another type.
        val menu = main.supportFragmentManager.findFragmentByTag("BottomMenuFragment") as BottomMenuFragment
        menu.requireView().findViewById<View>(R.id.like_container).performClick()
        assertTrue(AppRun.until { DB.instance().isTrackLiked(track.id) })
    }

    @Test
    fun likeFromTheTrackMenuIsSentBySyncAndAsksOnceAboutDownloads() {
        SyncRun.subscriber("998901240001")
        val main = AppRun.launch()[1] as ActivityMain
        val tracks = API.getAlbumFull(10).value!!.tracks
        likeFromMenu(main, tracks[1])
        val title = main.getString(R.string.like_to_download_title)
        // Counts the shown dialogs whose window text includes the title, so a repeated dialog
        // would raise the count to 2.
        fun asked() = ShadowDialog.getShownDialogs().count { AppRun.texts(it.window!!.decorView).contains(title) }
        assertTrue(AppRun.until { asked() == 1 })

        // a second like asks no more
        likeFromMenu(main, tracks[0])
        AppRun.idle()
        // Idles first, so a second dialog that shows late would already be counted.
        assertEquals(1, asked())

        // After the sync, the server collection must hold exactly both ids, in any order.
        SyncRun.likesAndPlaylists()
        assertEquals(setOf(tracks[0].id, tracks[1].id), API.getMyCollection().tracks.map { it.id }.toSet())
        assertTrue(DB.instance().isTrackLiked(tracks[1].id))
    }
}
