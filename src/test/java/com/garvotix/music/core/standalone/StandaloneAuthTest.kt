/*
 * Drives the DEVELOP build's sign-in from end to end under Robolectric: the main screen, then an
 * auth broadcast, then the phone screen, then the code screen. A wrong code goes in first, and the
 * test checks the error text it brings up. Then the code the backend recorded as sent goes in, and
 * the test waits for an AuthorizeViaSMS request carrying it. The view helper waits for each view
 * to appear, because the auth screens replace one another as the flow moves on.
 */
package com.garvotix.music.core.standalone

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.AppRun
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The DEVELOP build's standalone sign-in (run by .ci/run with -Dflavor=DEVELOP). */
@RunWith(RobolectricTestRunner::class)
class StandaloneAuthTest {

    /**
     * Runs once before the class's tests; later the test reads the same AppRun.backend() for the
     * sent code and the logged requests.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /**
     * Polls until the id resolves on the current screen, and fails the test if it never does. It
     * then looks the view up again, because until only reports whether the condition held.
     */
    private fun ActivityAuth.view(id: Int): View {
        assertTrue(AppRun.until { findViewById<View>(id) != null })
        return findViewById(id)
    }

    @Test
    fun phoneThenCodeOfTheStandaloneScreens() {
        // Checks the flavor first, so running under another build fails here with a clear mismatch
        // instead of on a missing view.
        assertEquals(CompanyName.DEVELOP, BuildConfig.COMPANY)
        // Marks onboarding as passed so the launch chain ends on ActivityMain, which is why last()
        // can be cast to it.
        KoinJavaComponent.get(Prefs::class.java).onboardingPassed = true
        val main = AppRun.launch().last() as ActivityMain
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent(Auth.ACTION_SHOW_AUTH))
        AppRun.idle()
        // The broadcast makes the main screen start the auth activity; the test takes that started
        // intent and runs it itself.
        val auth = AppRun.start(shadowOf(main).nextStartedActivity) as ActivityAuth
        auth.view(R.id.continue_button).performClick()

        (auth.view(R.id.edit_text_enter_phone) as EditText).setText("7001112255")
        // Asks for a code for the entered number, which lastSmsCode is queried with below, a
        // leading 7 added.
        auth.view(R.id.btn_code_again).performClick()
        val code = auth.view(R.id.edit_text_code) as EditText
        val sent = AppRun.backend().lastSmsCode("77001112255")
        // Picks a code that surely differs from the sent one: 0000, unless 0000 was sent, and then
        // 1111.
        code.setText(if (sent == "0000") "1111" else "0000")
        val error = auth.view(R.id.text_view_error) as TextView
        assertTrue(AppRun.until { error.visibility == View.VISIBLE })
        assertEquals("Неверный код", error.text.toString())

        // Hidden by hand, so the last check proves that the right code does not bring the error
        // back.
        error.visibility = View.GONE
        code.setText(sent)
        // Success is judged by the AuthorizeViaSMS request that carries the sent code as password,
        // not by any screen change.
        assertTrue(AppRun.until { AppRun.backend().requests().any { "AuthorizeViaSMS" in it && "password=$sent" in it } })
        AppRun.idle()
        assertEquals(View.GONE, error.visibility)
    }
}
