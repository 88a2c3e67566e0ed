package com.garvotix.music.core.util

import android.app.AlertDialog
import android.os.Looper
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sun.misc.Unsafe
import java.time.Duration

/** The update offer: the store's side is Play Core's fake manager, put in place of the one AppUpdater makes itself. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    private fun useManager(manager: AppUpdateManager) {
        // Touching the object first runs its initialisation now, so its own manager cannot later
        // replace the one written below.
        AppUpdater.isUpdateAvailable = false // makes the object, and its own manager, first
        val field = AppUpdater::class.java.getDeclaredField("appUpdateManager")
        // theUnsafe is read by reflection.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // Writes the static field in place through its base and offset, so AppUpdater uses the
        // fake manager from here on.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), manager)
    }

    @Test
    fun aSupportedVersionAboveTheAppsOffersTheUpdate() {
        // The fake reports an update as available.
        val store = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).apply { setUpdateAvailable(2300) }
        useManager(store)
        // The range is minimum to maximum. The app lies inside it and below the maximum, so an
        // update is offered.
        RemoteConfig.supportVersion = "2.0.0-2.30.0" // the app is 2.27.0
        val main = AppRun.launch()[1]
        // idleFor moves the looper's clock past the 10 s delay without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the offer shows after 10 s
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.update_available, main.getString(R.string.app_name)), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        // Accepting the dialog starts the store's flow, seen as the fake's confirmation dialog.
        assertTrue(store.isConfirmationDialogVisible)
    }

    @Test
    fun aMinimumBelowTheAppsWithMoreDigitsDoesNotForceTheUpdate() {
        val store = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).apply { setUpdateAvailable(2300) }
        useManager(store)
        // Parts compare as numbers, and 27 is above 5, so the app meets the minimum, though
        // "2.5.10" sorts after "2.27.0" as text.
        RemoteConfig.supportVersion = "2.5.10-2.30.0" // 2.27.0 is above the minimum
        AppRun.launch()
        AppRun.idle()
        assertFalse(store.isImmediateFlowVisible) // the offer, which the user may decline, and not the forced update
    }
}
