package com.garvotix.music.auth.ui

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.ui.FragmentWebView
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityAuthTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /** A returning guest on the main screen asks for the sign-in as the profile's button does. */
    private fun openAuth(): ActivityAuth {
        // Set before launch so that the chain ends on ActivityMain rather than the onboarding.
        KoinJavaComponent.get(Prefs::class.java).onboardingPassed = true
        val main = AppRun.launch().last() as ActivityMain
        // The main activity answers this broadcast by starting the sign-in; idling lets it do so
        // before the started intent is read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent(Auth.ACTION_SHOW_AUTH))
        AppRun.idle()
        return AppRun.start(shadowOf(main).nextStartedActivity) as ActivityAuth
    }

    private fun ActivityAuth.view(id: Int): View {
        // Auth steps appear asynchronously, so this waits up to the default timeout and fails the
        // test if the view never shows.
        assertTrue(AppRun.until { findViewById<View>(id) != null })
        return findViewById(id)
    }

    private fun enterPhone(auth: ActivityAuth, phone: String) {
        assertTrue(AppRun.until { auth.findViewById<View>(R.id.continue_button) != null })
        auth.view(R.id.continue_button).performClick()
        AppRun.idle()
        (auth.view(R.id.phone_edittext) as EditText).setText("+$phone")
        auth.view(R.id.next_button).performClick()
        // The code field appearing marks that the phone was accepted and a code was sent.
        assertTrue(AppRun.until { auth.findViewById<View>(R.id.password_edittext) != null })
    }

    @Test
    fun phoneAndSmsCodeSignInStoresTheUser() {
        val auth = openAuth()
        enterPhone(auth, "77001112233")
        val code = AppRun.backend().lastSmsCode("77001112233")
        (auth.view(R.id.password_edittext) as EditText).setText(code)
        // Entering the code is enough; the activity finishing marks a successful sign-in.
        assertTrue(AppRun.until { auth.isFinishing })

        assertTrue(Auth.isAuth())
        assertEquals("77001112233", Auth.getUser().phone)
    }

    @Test
    fun wrongCodeShowsTheErrorAndKeepsTheGuest() {
        val auth = openAuth()
        enterPhone(auth, "77001112244")
        // Chooses a code that surely differs from the sent one.
        val wrong = if (AppRun.backend().lastSmsCode("77001112244") == "0000") "1111" else "0000"
        (auth.view(R.id.password_edittext) as EditText).setText(wrong)
        val error = auth.view(R.id.error_textview) as TextView
        assertTrue(AppRun.until { error.visibility == View.VISIBLE })

        assertEquals("Неверный код", error.text.toString())
        assertFalse(auth.isFinishing)
        assertFalse(Auth.isAuth())
    }

    @Test
    fun codeHelpLinksToTheFeedbackPage() {
        val auth = openAuth()
        enterPhone(auth, "77001112255")
        auth.view(R.id.code_help).performClick()
        val help = auth.view(R.id.connect_with_tech_support_textview) as TextView
        val support = auth.getString(R.string.auth_code_help_doesnt_work_tech_support)
        // The help text must start with the template's part before its placeholder, followed by
        // the support phrase.
        assertTrue(help.text.startsWith(auth.getString(R.string.auth_code_help_doesnt_work_template).substringBefore("%s") + support))

        val text = help.text as Spanned
        // Exactly one link is expected; clicking it must open the web page fragment.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(help)
        assertTrue(AppRun.until { auth.supportFragmentManager.findFragmentByTag(FragmentWebView::class.java.name)?.isResumed == true })
    }

    @Test
    fun headerEnrichmentSignsInByTheLinesHash() {
        // The backend now reports this line for the device, so the sign-in completes without any
        // input.
        AppRun.backend().mobileLine("77005550001")
        try {
            val auth = openAuth()
            assertTrue(AppRun.until { auth.isFinishing })
            assertEquals("77005550001", Auth.getUser().phone)
            assertTrue(Auth.isAuth())
        } finally {
            AppRun.backend().mobileLine(null)
        }
    }

    @Test
    fun stoppedLineChoosesASubscriptionBeforeSigningIn() {
        val backend = AppRun.backend()
        // Signs the line in once and then gives it the status that this test treats as a stopped
        // line.
        API.authMSISDN(backend.mobileLine("77005550002"), null)
        backend.setSubscriptionStatus("77005550002", 3)
        try {
            val auth = openAuth()
            auth.view(R.id.monthly_sub).performClick()
            auth.view(R.id.next_button).performClick()
            assertTrue(AppRun.until { auth.isFinishing })
            assertTrue(Auth.isAuth())
            // Checks in the request log that the monthly choice reached the server.
            assertTrue(backend.requests().any { "AuthorizeViaMsisdn" in it && "subtype=month" in it })
        } finally {
            backend.mobileLine(null)
            // The stored line hash would otherwise carry into later tests.
            KoinJavaComponent.get(Prefs::class.java).msisdnHash = null
        }
    }
}
