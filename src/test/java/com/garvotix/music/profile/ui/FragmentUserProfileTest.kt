/*
 * Robolectric tests of the profile, feedback, about and extra-settings screens, run against a
 * local backend and checked through the views and the stored state they leave. AppRun.backend() is
 * called before the class's tests run. Tests that need a user sign in first, then set the
 * subscription state on the backend by a Java call, and only then launch through main, which opens
 * the screen. Results that depend on background work are passed to AppRun.until and its result is
 * asserted, instead of being read once.
 */
package com.garvotix.music.profile.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FragmentUserProfileTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /** The main screen of a returning user, then the screen [open] asks for as its button does. */
    private fun main(open: Navigation.() -> Unit): ActivityMain {
        // Set before the launch so that it ends on the main screen of a returning user; the cast
        // below throws ClassCastException if the last started activity is of another type.
        KoinJavaComponent.get(Prefs::class.java).onboardingPassed = true
        val main = AppRun.launch().last() as ActivityMain
        // Runs the caller's lambda with the Koin-held Navigation as receiver, e.g. showSettings(),
        // and AppRun.idle() lets the screen change run before main is returned.
        KoinJavaComponent.get(Navigation::class.java).open()
        AppRun.idle()
        return main
    }

    private fun ActivityMain.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun profileShowsTheUserAndStatusAndLogoutReturnsToGuest() {
        DataTestEnv.signIn("77002220001")
        // Comes after sign-in because activateSubscription needs an account for the phone and
        // throws IllegalArgumentException without one.
        AppRun.backend().activateSubscription("77002220001", "month")
        val main = main { showSettings() }
        val monthly = main.getString(R.string.profile_your_active_is_monthly)
        // The expected text comes from resources, so the check holds in any locale, and it is
        // awaited because the status arrives after the screen opens.
        assertTrue(AppRun.until { main.text(R.id.your_active_subscription_textview) == monthly })
        // The phone 77002220001 is expected formatted as +7 (700) 222-00-01.
        assertEquals("+7 (700) 222-00-01", main.text(R.id.user_phone_textview))

        main.findViewById<View>(R.id.logout_button).performClick()
        // Logout asks for confirmation in a dialog; ShadowAlertDialog gives the latest one, and
        // its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppRun.until { main.findViewById<View>(R.id.login_button).visibility == View.VISIBLE })
        assertFalse(Auth.isAuth())
        assertEquals(View.GONE, main.findViewById<View>(R.id.user_phone_textview).visibility)
    }

    @Test
    fun subscriptionChangeAcceptedByTheServerShowsOnTheProfile() {
        DataTestEnv.signIn("77002220002")
        AppRun.backend().activateSubscription("77002220002", "day")
        val main = main { showSettings() }
        val daily = main.getString(R.string.profile_your_active_is_daily)
        assertTrue(AppRun.until { main.text(R.id.your_active_subscription_textview) == daily })

        main.findViewById<View>(R.id.subscription_change).performClick()
        // Lets the choice of plans appear before its views are looked up.
        AppRun.idle()
        main.findViewById<View>(R.id.monthly_sub).performClick()
        // The backend accepts a change only for an active subscription and a known subtype, which
        // the daily one activated above satisfies.
        main.findViewById<View>(R.id.button_continue).performClick()
        val monthly = main.getString(R.string.profile_your_active_is_monthly)
        // The safe calls make a missing view count as not yet matching instead of throwing, so the
        // wait goes on while the view is absent.
        assertTrue(AppRun.until { main.findViewById<TextView>(R.id.your_active_subscription_textview)?.text?.toString() == monthly })
    }

    @Test
    fun feedbackWithoutTextIsRefusedAndARealOneReachesTheServer() {
        val main = main { showFeedback() }
        fun sent() = AppRun.backend().uploads().filter { it.path == "feedback" }.map { String(it.body) }
        // Counted first because forms sent by earlier tests may already be in the backend's log.
        val before = sent().size
        main.findViewById<EditText>(R.id.feedback_phone).setText("+77002220003")
        main.findViewById<View>(R.id.send_button).performClick()
        // An absence gives nothing to wait for, so the test sleeps and drains the main looper to
        // give a wrongly sent form time to arrive before checking that the count is unchanged.
        Thread.sleep(300)
        AppRun.idle()
        assertEquals(before, sent().size)

        main.findViewById<EditText>(R.id.feedback_message).setText("Нет звука")
        main.findViewById<View>(R.id.send_button).performClick()
        assertTrue(AppRun.until { sent().size == before + 1 })
        assertEquals("Нет звука", sent().last())
    }

    @Test
    fun pausedSubscriptionShowsTheBanner() {
        DataTestEnv.signIn("77002220004")
        // Status 2 is a suspended subscription in the backend's numbering.
        AppRun.backend().setSubscriptionStatus("77002220004", 2)
        val main = main { showSettings() }
        assertTrue(AppRun.until { Auth.getSubStatus() == 2 })
        // a paused user presses play
        Auth.performActionForAllowPlay()
        AppRun.idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.sub_stopped).visibility)
        assertTrue(Auth.isAuth())
    }

    @Test
    fun aboutShowsItsThreePagesAndTheRulesLoadFromTheServer() {
        val main = main { showAbout() }
        assertTrue(AppRun.until { main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.about_pager)?.adapter?.count == 3 })

        KoinJavaComponent.get(Navigation::class.java).showServiceRules()
        AppRun.idle()
        val web = main.findViewById<android.webkit.WebView>(R.id.webView)
        // Robolectric's shadow keeps the last URL the web view was told to load; it must point at
        // the backend and carry method=staticcontent.
        val url = org.robolectric.Shadows.shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith(AppRun.backend().url()) && url.contains("method=staticcontent"))
    }

    @Test
    fun extraSettingsFromTheProfileStoreTheLikeDownloadChoice() {
        val prefs = KoinJavaComponent.get(Prefs::class.java)
        // Read first and then expected flipped, so the test holds whatever the stored value was.
        val before = prefs.needDownloadLikedTracks
        val main = main { showSettings() }
        main.findViewById<View>(R.id.extra_settings_button).performClick()
        AppRun.idle()
        val switch = main.findViewById<View>(R.id.download_when_like_switch)
        switch.isPressed = true
        switch.performClick()
        assertEquals(!before, prefs.needDownloadLikedTracks)
    }
}
