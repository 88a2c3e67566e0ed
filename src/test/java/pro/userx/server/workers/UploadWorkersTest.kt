/*
 * A Robolectric test that turns UserX on through system properties, points its upload URL at the
 * backend, launches the app and checks the app-start event it uploads. The properties are set
 * before the class's tests and cleared after them, so later classes start without them. upload
 * waits for a request on a path and returns the latest one logged there.
 */
package pro.userx.server.workers

import com.garvotix.music.AppRun
import com.garvotix.music.until
import com.google.gson.JsonParser
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkersTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty("remoteconfig.isUserXEnabled", "true")
            System.setProperty("userx.url", AppRun.backend().url())
        }

        @AfterClass
        @JvmStatic
        fun off() {
            System.clearProperty("remoteconfig.isUserXEnabled")
            System.clearProperty("userx.url")
        }
    }

    private fun upload(path: String) = run {
        assertTrue("nothing uploaded to $path", AppRun.until { AppRun.backend().uploads().any { it.path == path } })
        AppRun.backend().uploads().last { it.path == path }
    }

    @Test
    fun theStartUploadsTheAppEvent() {
        AppRun.launch()

        val event = upload("api/appevent")
        // Either spelling of the header name is accepted.
        assertEquals("<USER_X_API_KEY_2>", event.headers["Api-key"] ?: event.headers["Api-Key"])
        assertEquals("APP_START", JsonParser.parseString(event.bodyText()).asJsonObject["eventType"].asString)
    }
}
