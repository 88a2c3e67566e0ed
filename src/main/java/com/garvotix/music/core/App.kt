/*
 * Application entry point whose onCreate sets up Firebase and remote config, builds the shared
 * ExoPlayer, starts Koin with four modules, then initializes logging, stats storage, Facebook,
 * Fresco, analytics, UserX, Restring and ViewPump, applies the saved locale and runs a one-time
 * prefs migration. Koin must be running before any get<Prefs>() call, so everything that reads
 * prefs comes after startKoin. Once applyLocale has run, getResources and getAssets serve the
 * locale-specific, Restring-wrapped resources.
 */
package com.garvotix.music.core

import android.content.IntentFilter
import android.content.res.Resources
import androidx.multidex.MultiDexApplication
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.StatStorage
import com.garvotix.music.core.standalone.di.StandaloneModule
import com.garvotix.music.core.util.ConnectivityReceiver
import com.garvotix.music.core.util.ReleaseTree
import com.garvotix.music.core.util.RemoteConfig
import com.garvotix.music.repository.di.RepositoryModule
import com.garvotix.music.service.di.ServiceModule
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.reword.RewordInterceptor
import dev.b3nedikt.viewpump.ViewPump
import java.util.Locale
import org.koin.android.ext.android.get
import org.koin.android.ext.android.startKoin
import org.koin.dsl.module.module
import pro.userx.UserX
import timber.log.Timber

@Suppress("UNUSED")
class App : MultiDexApplication() {

    //region Fields
    private val appModule = module(definition = AppAppModuleClosure(this))

    /**
     * Passed together to startKoin in onCreate; get() resolves definitions from these modules.
     */
    private val modules = listOf(
        appModule,
        RepositoryModule.module,
        StandaloneModule.module,
        ServiceModule.module)

    /**
     * Set by applyLocale; until then getResources falls back to the superclass resources.
     */
    internal lateinit var localizedResources: Resources
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var player: SimpleExoPlayer

    //endregion

    //region lifecycle

    override fun onCreate() {
        val trace = FirebasePerformance.startTrace("App.onCreate")

        super.onCreate()

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        RemoteConfig.fetchAndActivateValues()

        player = SimpleExoPlayer.Builder(this).build()

        // From here on Koin is required: the UserX branch, applyLocale and migrate20 all resolve
        // Prefs through it.
        startKoin(this, modules)

        Timber.plant(ReleaseTree())

        StatStorage.init(this)
        FacebookSdk.setApplicationId(FlavorConstants.facebookApplicationId)
        FacebookSdk.sdkInitialize(this)
        Fresco.initialize(this)
        Analytics.initialize()
        Analytics.initializeAppMetrica(this)


        if (!RemoteConfig.isUserXEnabled) {
            UserX.init(this, "")
        } else {
            val prefs = get<Prefs>()

            UserX.init(this, FlavorConstants.userXApiKey())

            if (!prefs.videoRecordingEnabled) {
                // don't record while turned off in settings
                UserX.stopScreenRecording()
            }
        }

        Restring.init(this)

        ViewPump.init(RewordInterceptor)

        registerReceiver(ConnectivityReceiver(), IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        // Runs after Restring.init because applyLocale wraps its context with Restring.
        applyLocale()

        migrate20()

        trace.stop()
    }

    //endregion lifecycle

    //region public methods

    fun applyLocale() {
        val prefs = get<Prefs>()

        val locale = Locale(prefs.language)

        // The configuration comes from getResources, so on a repeat call it is already the
        // localized one; its locale is replaced and a Restring-wrapped context built from it
        // supplies the new resources.
        with(resources.configuration) {
            setLocale(locale)
            localizedResources = Restring.wrapContext(createConfigurationContext(this))
                .resources
        }

        // Also changes the JVM default locale, which Locale-dependent formatting uses.
        Locale.setDefault(locale)
    }

    //endregion public methods

    //region internal methods

    //we have to override resources/assets
    override fun getResources(): Resources =
        if (::localizedResources.isInitialized) localizedResources else super.getResources()
    /**
     * Goes through the overridden getResources, so assets match the localized resources once they
     * are set.
     */
    override fun getAssets() = resources.assets

    private fun migrate20() {
        val prefs = get<Prefs>()

        // The flag is written only after the four timestamps are reset to 0, so the reset repeats
        // on each launch until it completes.
        if (!prefs.is20Migrated()) {
            prefs.setShopwindowTimeNew(0)
            prefs.setCatalogTime(0)
            prefs.setRecommendationsTime(0)
            prefs.setRecommendationsListenTime(0)
            prefs.set20Migrated(true)
        }
    }

    //endregion internal methods
}
