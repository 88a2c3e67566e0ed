/*
 * Checks that catalog reads from the backend are parsed into entity objects: album 10 with its
 * tracks, artist and genre, and showcase 34 with its albums in order.
 */
package com.garvotix.music.core.data.legacy.api

import android.app.Application
import com.garvotix.music.core.data.ApiResultCode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogueReadTest {

    @Before
    fun setUp() {
        DataTestEnv.start()
    }

    @Test
    fun albumReadParsesIntoAlbumWithTracksArtistAndGenre() {
        // getAlbumFull wraps the album in a result, so the code is checked before the value is
        // taken.
        val result = API.getAlbumFull(10)

        assertEquals(ApiResultCode.SUCCESS, result.resultCode)
        val album = result.value!!
        assertEquals("Stone Songs", album.name)
        assertEquals(listOf("Granite Morning", "Quarry Road", "Cold River"), album.tracks.map { it.name })
        assertEquals(listOf("The Granite Owls"), album.peoples.map { it.name })
        assertEquals(listOf("Rock"), album.categories.map { it.name_en })
        // Each parsed track links back to its album, here id 10.
        assertEquals(10, album.tracks[0].album!!.id)
    }

    @Test
    fun showcaseReadParsesItsAlbums() {
        // The showcase read returns the object itself, or null, with no result code.
        val showCase = API.getRecommendShowcaseById(34)!!

        assertEquals("top-search-albums", showCase.slug)
        // The albums keep the server's order, 13 before 10, not an order sorted by id.
        assertEquals(listOf(13, 10), showCase.albums.map { it.id })
    }
}
