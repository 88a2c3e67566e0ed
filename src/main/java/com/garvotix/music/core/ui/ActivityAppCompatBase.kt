/*
 * Base activity that sends resources through Restring and records the screen name of each resumed
 * fragment. Its AppCompat delegate passes base contexts through Restring.wrapContext. getResources
 * lazily builds Resources for the language stored in Prefs, so the language is fixed for this
 * activity instance once first read. getAssets reads from those same resources. onCreate registers
 * a fragment lifecycle callback that reports resumed fragments to Firebase Analytics and UserX,
 * and onDestroy unregisters it.
 */
package com.garvotix.music.core.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.ViewPumpAppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks

import com.garvotix.music.core.data.legacy.Prefs
import com.google.firebase.analytics.FirebaseAnalytics

import dev.b3nedikt.restring.Restring

import java.util.Locale

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import pro.userx.UserX

import timber.log.Timber

@SuppressLint("Registered")
abstract class ActivityAppCompatBase : AppCompatActivity(), KoinComponent {

    // Appcompat delegate

    private val appCompatDelegate: ViewPumpAppCompatDelegate by lazy {
        // super.getDelegate() is required because this class overrides getDelegate, and calling
        // the override here would recurse into this lazy value.
        ViewPumpAppCompatDelegate(super.getDelegate(),
            this,
            { baseContext -> Restring.wrapContext(baseContext) })
    }

    override fun getDelegate(): AppCompatDelegate {
        return appCompatDelegate
    }

    // Restring

    private val res: Resources by lazy {
        // Resources for the language stored in prefs, wrapped by Restring
        val locale = Locale(prefs.language)
        // The configuration carries only the locale. For example, a stored language "de" becomes
        // Locale("de") with no country.
        val config = Configuration().apply {
            setLocale(locale)
        }
        // createConfigurationContext needs the base context already attached, so this value must
        // not be read before attachBaseContext.
        val configurationContext = this.createConfigurationContext(config)
        Restring.wrapContext(configurationContext).resources
    }

    /**
     * Restring language change
     */
    override fun getResources(): Resources {
        return res
    }

    // Firebase set current screen callback

    private val prefs: Prefs by inject()
    /**
     * Koin-provided context, used only to get the FirebaseAnalytics instance.
     */
    private val context: Context by inject()

    /**
     * Becomes true only after super.onCreate returns, and onDestroy logs an error if it is still
     * false.
     */
    private var firebaseCallbackWasAdded: Boolean = false

    private val firebaseSetScreenCallback: FragmentLifecycleCallbacks =
        object : FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                super.onFragmentResumed(fm, f)

                // The fragment's simple class name is used as both the screen name and the screen
                // class.
                FirebaseAnalytics.getInstance(context).run {
                    setCurrentScreen(
                        this@ActivityAppCompatBase,
                        f::class.java.simpleName,
                        f::class.java.simpleName
                    )
                }

                // UserX receives the same simple class name for the fragment.
                UserX.addScreenName(f, f::class.java.simpleName)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseCallbackWasAdded = true
        // Passing true also reports fragments nested in child fragment managers.
        supportFragmentManager.registerFragmentLifecycleCallbacks(firebaseSetScreenCallback, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!firebaseCallbackWasAdded) {
            Timber.e("Callback for setting current Firebase screen wasn't added")
        }

        // Unregistering happens regardless of the flag, after super.onDestroy.
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(firebaseSetScreenCallback)
    }

    // Assets from the localized resources

    override fun getAssets(): AssetManager {
        // resources resolves to the overridden getResources, so assets come from the
        // locale-configured Resources wrapped by Restring.
        return resources.assets
    }
}
