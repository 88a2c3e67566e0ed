/*
 * Robolectric tests of the 4G bonus on the BEELINE build. Each test launches the app, signs a user
 * in, has the backend offer the bonus with or without money on the account, opens ActivityBonus
 * through Navigation, presses the get-bonus button and waits for the screen that follows: the
 * activated one, or the no-money one.
 */
package com.garvotix.music.bonus.ui

import androidx.fragment.app.Fragment
import com.garvotix.music.AppRun
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.BonusState
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The BEELINE build's 4G bonus (run by .ci/run with -Dflavor=BEELINE). */
@RunWith(RobolectricTestRunner::class)
class ActivityBonusTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    /** A signed-in user with the given bonus on the main screen opens the bonus, as the catalog's banner does. */
    private fun openBonus(phone: String, noMoney: Boolean): ActivityBonus {
        // Fails at once on any other build, whose bonus flow these steps do not cover.
        assertEquals(CompanyName.BEELINE, BuildConfig.COMPANY)
        // The launcher comes first in the chain and the main screen second.
        val main = AppRun.launch()[1] as ActivityMain
        DataTestEnv.signIn(phone)
        // The bonus is set on the server after sign-in and before the bonus screen asks for it.
        AppRun.backend().setBonus(phone, "available", noMoney)
        KoinJavaComponent.get(Navigation::class.java).show4GBonus()
        AppRun.idle()
        // The navigation call only starts an intent from the main activity; it is taken from there
        // and started.
        return AppRun.start(shadowOf(main).nextStartedActivity) as ActivityBonus
    }

    /**
     * Waits until a fragment of the given type is attached and its view has been created.
     */
    private fun ActivityBonus.shows(type: Class<out Fragment>) =
        AppRun.until { supportFragmentManager.fragments.any { type.isInstance(it) && it.view != null } }

    @Test
    fun activatingTheBonusShowsItActivated() {
        val bonus = openBonus("77050000501", false)
        assertTrue(bonus.shows(FragmentGetBonusAuthorized::class.java))
        bonus.findViewById<android.view.View>(R.id.get_bonus_button).performClick()
        assertTrue(bonus.shows(FragmentBonusJustActivated::class.java))
        // Confirms on the server side, through the API, that the bonus is now active.
        assertEquals(BonusState.ACTIVE, API.getBonusStatus().value?.state)
    }

    @Test
    fun noMoneyShowsItsScreen() {
        val bonus = openBonus("77050000502", true)
        assertTrue(bonus.shows(FragmentGetBonusAuthorized::class.java))
        bonus.findViewById<android.view.View>(R.id.get_bonus_button).performClick()
        // Pressing the button without money leads to the no-money screen instead of activation.
        assertTrue(bonus.shows(FragmentGetBonusNoMoney::class.java))
    }
}
