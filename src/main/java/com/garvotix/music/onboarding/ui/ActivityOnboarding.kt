/*
 * Hosts a ViewPager filled by OnboardingAdapter and waits for a local broadcast carrying
 * OnboardingAdapter.ACTION_CONTINUE_CLICKED; any such broadcast sets prefs.onboardingPassed and
 * finishes the activity.
 */
package com.garvotix.music.onboarding.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.onboarding.adapter.OnboardingAdapter
import org.koin.android.ext.android.inject

/**
 * The onboarding pages, started by ActivityMain when VmActivityMain asks for
 * [com.garvotix.music.core.vm.VmActivityMain.ActivityToShow.ONBOARDING].
 * The "start listening" button on the last page marks the onboarding as passed and closes it.
 */
class ActivityOnboarding : ActivityAppCompatBase() {

    private val prefs: Prefs by inject()
    private val bm: LocalBroadcastManager by inject()

    /**
     * The intent's contents are ignored and the action alone triggers the receiver. The flag is
     * written before finish is called.
     */
    private val continueReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            prefs.onboardingPassed = true
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call sits before setContentView so that the inflated layout uses the dark theme.
        setTheme(R.style.AppTheme_Dark)
        setContentView(R.layout.activity_onboarding)

        findViewById<ViewPager>(R.id.onboarding_pager).adapter = OnboardingAdapter(this)

        bm.registerReceiver(continueReceiver, IntentFilter(OnboardingAdapter.ACTION_CONTINUE_CLICKED))
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, pairing the registration in onCreate, so the
        // receiver does not outlive the activity.
        bm.unregisterReceiver(continueReceiver)
        super.onDestroy()
    }
}
