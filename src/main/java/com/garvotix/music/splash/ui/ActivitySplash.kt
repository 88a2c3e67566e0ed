/*
 * The launch screen: applies the theme from prefs, shows the splash layout, then opens
 * ActivityMain and finishes once the view model's openMain is true.
 */
package com.garvotix.music.splash.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.splash.vm.VmActivitySplash
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class ActivitySplash : ActivityAppCompatBase() {

    private val vm: VmActivitySplash by viewModel()
    private val prefs: Prefs by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContentView so the inflated layout uses it. Any value other than "light",
        // null included, gives the dark theme.
        when (prefs.theme) {
            "light" -> setTheme(R.style.AppTheme_Light)
            else -> setTheme(R.style.AppTheme_Dark)
        }

        setContentView(R.layout.activity_splash)

        vm.openMain.observe(this, Observer { open ->
            if (open == true && !isFinishing) {
                startActivity(Intent(this, ActivityMain::class.java))
                finish()
            }
        })
    }
}
