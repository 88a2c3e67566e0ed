package pro.userx.server.workers

import android.graphics.BitmapFactory
import android.util.Base64
import com.garvotix.music.AppRun
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.until
import com.google.gson.JsonObject
import java.io.File
import com.google.gson.JsonParser
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.userx.UserX

/** What UserX's workers upload at a start: the app's icon, then, at the next start, the former session and its crash. */
@RunWith(RobolectricTestRunner::class)
class StartUploadsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Set before any launch because @BeforeClass runs ahead of the tests; cleared in off()
            // so other classes run without them.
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

    private fun upload(path: String): JsonObject {
        assertTrue("nothing uploaded to $path", AppRun.until { AppRun.backend().uploads().any { it.path == path } })
        // last: an earlier start may have sent to the same path; the newest upload is the one
        // checked.
        return JsonParser.parseString(AppRun.backend().uploads().last { it.path == path }.bodyText()).asJsonObject
    }

    @Test
    fun theStartUploadsTheIconAndTheNextOneTheFormerSessionAndItsCrash() {
        val app = RuntimeEnvironment.getApplication()
        // the manifest names no icon: a device gives the system's default one (Robolectric knows none until told)
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, app.getDrawable(android.R.drawable.sym_def_app_icon))
        AppRun.launch()
        val icon = upload("api/uploadAppIcon")
        assertEquals(app.packageName, icon["packageName"].asString)
        val png = Base64.decode(icon["icon"].asString, Base64.DEFAULT)
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.size).width > 0)

        val former = UserX.getSessionId()
        // a crash; Crashlytics' handler then finds no JVM default handler to pass it on to (an NPE in that thread)
        Thread({ throw IllegalStateException("boom") }, "worker-1").apply { start(); join() }
        // the next start of the process: a new session, and the uploads of what the former one left
        UserX::class.java.getDeclaredField("session").apply { isAccessible = true }.set(null, null)
        UserX.init(app, FlavorConstants.userXApiKey())
        val session = upload("api/uploadSession")
        // The first activity of the new upload carries the former session's id.
        assertEquals(former, session["activities"].asJsonArray[0].asJsonObject["uniqueId"].asString)
        assertEquals("FragmentCatalog", session["screenNames"].asJsonArray[0].asJsonObject["screenName"].asString)
        // single(): exactly one crash, the one thrown above.
        val crash = upload("api/uploadCrash")["crashes"].asJsonArray.single().asJsonObject
        assertEquals(former, crash["sessionId"].asString)
        assertEquals("worker-1", crash["threadName"].asString)
        assertEquals("java.lang.IllegalStateException: boom", crash["message"].asString)
        // what was sent is not kept for another upload
        assertTrue(AppRun.until { File(app.filesDir, "userx").list()!!.none { former in it } })
    }
}
