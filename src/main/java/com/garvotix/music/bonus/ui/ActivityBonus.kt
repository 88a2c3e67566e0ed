/*
 * Hosts the bonus screen and keeps one fragment in its container, chosen by the VmBonus LiveData
 * streams. Bonus status picks the authorized or not-authorized screen or closes the activity. The
 * request state shows a splash, no-money or not-authorized screen, or closes on failure. A failed
 * activation starts a fresh status check and a successful one shows the confirmation screen. An
 * auth result of RESULT_OK with AUTH_FOR_BONUS_REQUEST starts activation.
 */
package com.garvotix.music.bonus.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.bonus.vm.VmBonus
import com.garvotix.music.core.data.BonusState
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.core.util.InternetModeUtils
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class ActivityBonus : ActivityAppCompatBase() {
    private val vmBonus by viewModel<VmBonus>()

    companion object {
        // onActivityResult acts only on results that carry this request code.
        const val AUTH_FOR_BONUS_REQUEST = 1
    }

    private val internetModeUtils by inject<InternetModeUtils>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Dark)
        setContentView(R.layout.activity_bonus)

        vmBonus.bonusStatus().observe(this, Observer {
            // Login is checked on every status emission, so a logged-out user gets the
            // not-authorized screen whatever the state is. A null status falls to else and leaves
            // the current screen.
            if (Auth.isAuth()) {
                when (it?.state) {
                    BonusState.AVAILABLE -> showFragment(FragmentGetBonusAuthorized())
                    BonusState.ACTIVE -> showFragment(FragmentGetBonusAuthorized())
                    BonusState.PENDING -> showFragment(FragmentGetBonusAuthorized())
                    BonusState.CLOSED -> finish()
                    BonusState.UNDEFINED -> finish()
                    else -> {}
                }
            } else {
                showFragment(FragmentGetBonusNotAuthorized())
            }
        })
        vmBonus.bonusStatusState.observe(this, Observer {
            when (it) {
                VmBonus.GetBonusState.FAILED -> finish()
                // The splash is shown only when no fragment is on screen yet, so a later check in
                // progress does not replace the screen already shown.
                VmBonus.GetBonusState.IN_PROGRESS -> if (supportFragmentManager.fragments.isEmpty()) showFragment(FragmentBonusSplash())
                VmBonus.GetBonusState.NO_MONEY -> showFragment(FragmentGetBonusNoMoney())
                VmBonus.GetBonusState.NOT_AUTHORIZED -> showFragment(FragmentGetBonusNotAuthorized())
                else -> {}
            }
        })
        vmBonus.activationState().observe(this, Observer {
            when (it) {
                // The status observer above then picks the screen again from the refreshed status.
                VmBonus.ActivationState.FAILED -> vmBonus.checkCurrentBonusStatus()
                VmBonus.ActivationState.SUCCESS -> showFragment(FragmentBonusJustActivated())
                else -> {}
            }
        })
        vmBonus.errorMessage().observe(this, Observer {
            // No toast when the internet-mode helper returns true or the message is null.
            if (!internetModeUtils.showInternetModeToastIfNeed() && it != null)
                Toast.makeText(this@ActivityBonus, it, Toast.LENGTH_LONG).show()

        })
        findViewById<ImageView>(R.id.cross).setOnClickListener { onBackPressed() }

    }

    private fun showFragment(fragment: Fragment) {
        // Tagging with the class name and using replace keeps one fragment in the container.
        // commitAllowingStateLoss lets callbacks that arrive after state is saved still commit,
        // but such a change may be lost on restore.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, fragment.javaClass.name)
                .commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == AUTH_FOR_BONUS_REQUEST && resultCode == Activity.RESULT_OK){
            vmBonus.activateBonus()
        }
    }
}
