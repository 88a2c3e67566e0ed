/*
 * Checks the start-up chain and how the main screen reacts, under Robolectric. AppRun.launch
 * returns the started activities in order, and the first test compares them by simple class name.
 * Onboarding sits on top after the first launch and is gone from the second, once its last page's
 * button has been pressed. The other tests read VmActivityMain's currentScreen through Koin's
 * viewModel. They compare it with which of no_internet and fragment_container is visible.
 */
package com.garvotix.music.core.ui

import android.net.ConnectivityManager
import android.view.View
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.core.App
import com.garvotix.music.core.vm.VmActivityMain
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.viewmodel.ext.android.viewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /**
     * Compares simple class names so the assertions stay short and don't depend on packages.
     */
    private fun names(chain: List<android.app.Activity>) = chain.map { it.javaClass.simpleName }

    @Test
    fun startGoesThroughSplashToMainAndShowsOnboardingOnce() {
        // Fails early if the application instance is not the app's own App class.
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val first = AppRun.launch()
        assertEquals(listOf("ActivitySplash", "ActivityMain", "ActivityOnboarding"), names(first))

        // the button on the onboarding's last page closes it for good
        val onboarding = first.last()
        val pager = onboarding.findViewById<androidx.viewpager.widget.ViewPager>(R.id.onboarding_pager)
        // Jumps straight to the last page; count - 1 is its index, so page 3 of a 4-page adapter.
        pager.currentItem = pager.adapter!!.count - 1
        AppRun.idle()
        // the pager keeps the neighbour pages too: only the last one shows the button
        (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.start_listening_button) }
            .single { it.visibility == View.VISIBLE }.performClick()
        AppRun.idle()
        // isFinishing proves that the button closed onboarding rather than just turning a page.
        assertTrue(onboarding.isFinishing)

        // A second launch in the same test skips onboarding, so the pass was remembered.
        assertEquals(listOf("ActivitySplash", "ActivityMain"), names(AppRun.launch()))
    }

    @Test
    fun tabPressChangesTheScreen() {
        // Index 1 is ActivityMain, right after the splash; onboarding may sit on top, so last()
        // would pick the wrong activity.
        val main = AppRun.launch()[1] as ActivityMain
        // Koin's viewModel is scoped to the activity, so this is the same instance the screen
        // uses.
        val vm = main.viewModel<VmActivityMain>().value
        assertEquals(VmActivityMain.Screen.CATALOG, vm.currentScreen.value)

        // Clicks the item's own view inside the BottomNavigationView, which is how a real tap
        // reaches the selection listener.
        main.findViewById<BottomNavigationView>(R.id.navigation).findViewById<View>(R.id.nav_my_music).performClick()
        AppRun.idle()
        assertEquals(VmActivityMain.Screen.MY_MUSIC, vm.currentScreen.value)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fragment_container).visibility)
    }

    @Test
    fun noNetworkAndNoDataShowsTheNoInternetScreen() {
        val cm = RuntimeEnvironment.getApplication()
            .getSystemService(ConnectivityManager::class.java)
        // With a null active network before launch, the app starts with no connection.
        shadowOf(cm as ConnectivityManager).setActiveNetworkInfo(null)
        val main = AppRun.launch()[1] as ActivityMain

        assertEquals(VmActivityMain.Screen.NO_INTERNET, main.viewModel<VmActivityMain>().value.currentScreen.value)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_internet).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.fragment_container).visibility)
    }
}
