package com.garvotix.music.core.util

import com.garvotix.music.R
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

object RemoteConfig {

    private const val KEY_IS_USERX_ENABLED = "isUserXEnabled"
    private const val KEY_IS_NEED_TO_SHOW_SUBSCRIPTIONS = "isNeedToShowSubscriptions"
    private const val KEY_IS_SUBSCRIPTION_MANAGEMENT_VISIBLE = "isSubscriptionManagementVisible"
    private const val KEY_IS_SUBS_VISIBLE_WHEN_RENEWING = "isSubsVisibleWhenRenewing"
    private const val KEY_IS_BANNER_CAROUSEL_ENABLED = "isBannerCarouselEnabled"
    private const val KEY_BANNER_CAROUSEL_JSON = "bannerCarouselJson"
    private const val KEY_IS_SUB_CONFIRMATION_DIALOG_ENABLED = "isSubConfirmationDialogEnabled"
    private const val KEY_SUPPORT_VERSION = "supportVersion"
    private const val KEY_API_URL = "API_URL"
    private const val KEY_STATIC_CDN_URL = "STATIC_CDN_URL"

    private val remoteConfig = Firebase.remoteConfig
    /**
     * Snapshot of every active value, replaced after defaults are applied and again after each
     * activation that brings new values.
     */
    private var allConfigs = remoteConfig.all

    /**
     * Read once, when the object is first used. setVariablesValues never refreshes it, so later
     * activations do not change it.
     */
    val isUserXEnabled = getBoolean(KEY_IS_USERX_ENABLED)
    var isNeedToShowSubscriptions: Boolean = getBoolean(KEY_IS_NEED_TO_SHOW_SUBSCRIPTIONS)
        private set
    var isSubscriptionManagementVisible: Boolean = getBoolean(KEY_IS_SUBSCRIPTION_MANAGEMENT_VISIBLE)
        private set
    var isSubsVisibleWhenRenewing: Boolean = getBoolean(KEY_IS_SUBS_VISIBLE_WHEN_RENEWING)
        private set
    var isBannerCarouselEnabled: Boolean = getBoolean(KEY_IS_BANNER_CAROUSEL_ENABLED)
        private set
    var bannerCarouselJson: String = getString(KEY_BANNER_CAROUSEL_JSON)
        private set
    var isSubConfirmationDialogEnabled: Boolean = getBoolean(KEY_IS_SUB_CONFIRMATION_DIALOG_ENABLED)
        private set
    var supportVersion: String = getString(KEY_SUPPORT_VERSION)
    /**
     * These URLs and supportVersion are fixed at first access. Values fetched afterwards are not
     * picked up until the process restarts.
     */
    val API_URL: String = getString(KEY_API_URL)
    val STATIC_CDN_URL: String = getString(KEY_STATIC_CDN_URL)


    /**
     * This method sets up Firebase Remote Config, sets default values,
     * fetches remote config values, activates them, and sets them to variables.
     */
    fun fetchAndActivateValues() {
        // 60 * 60 = 3600 seconds, so a fetch reaches the server at most once per hour and is
        // served from cache otherwise.
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds = 60 * 60 } // Default interval is 12 hours. Changed to 1 hour
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Defaults must be in place before values are read. Until then, missing keys read as false
        // or "".
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener {
            setVariablesValues()
            allConfigs = remoteConfig.all
            // The result is true only when newly fetched values were activated. On false or
            // failure, the values already read are kept.
            remoteConfig.fetchAndActivate().addOnCompleteListener { task: Task<Boolean> ->
                if (task.isSuccessful && task.result) {
                    setVariablesValues()
                    // The configs we get here can be used if checks will be after this request
                    allConfigs = remoteConfig.all
                }
            }
        }
    }


    /**
     * Initializes the variables with the remote configuration values.
     *
     * IMPORTANT:
     * This function is called after the defaults are set, and after successful data fetch and activation in the onCompleteListener of
     * the fetchAndActivate() function. Since getBoolean(key) returns data that belongs to the remoteConfig,
     * which is updated in an asynchronous way, any data that is requested immediately after fetchAndActivate()
     * will refer to the previously activated Remote Config values,
     * thus causing inappropriate values for the variables.
     */
    internal fun setVariablesValues() {
        isNeedToShowSubscriptions = getBoolean(KEY_IS_NEED_TO_SHOW_SUBSCRIPTIONS)
        isSubscriptionManagementVisible = getBoolean(KEY_IS_SUBSCRIPTION_MANAGEMENT_VISIBLE)
        isSubsVisibleWhenRenewing = getBoolean(KEY_IS_SUBS_VISIBLE_WHEN_RENEWING)
        isBannerCarouselEnabled = getBoolean(KEY_IS_BANNER_CAROUSEL_ENABLED)
        bannerCarouselJson = getString(KEY_BANNER_CAROUSEL_JSON)
        isSubConfirmationDialogEnabled = getBoolean(KEY_IS_SUB_CONFIRMATION_DIALOG_ENABLED)
    }


    /**
     * A key with neither a remote value nor a default reads as false.
     */
    private fun getBoolean(key: String): Boolean = remoteConfig.getBoolean(key)

    private fun getString(key: String): String = remoteConfig.getString(key)

    private fun getLong(key: String): Long = remoteConfig.getLong(key)

    private fun getValue(key: String): FirebaseRemoteConfigValue = remoteConfig.getValue(key)

    /**
     * Activation runs even if the fetch failed. The callback always receives a value, which may be
     * the previously active value or the default.
     */
    private fun tryToGetValueFromServer(completeCallback: (FirebaseRemoteConfigValue) -> Unit, key: String, fetchIntervalInSeconds: Long) {
        remoteConfig.fetch(fetchIntervalInSeconds)
            .addOnCompleteListener {
                remoteConfig.activate().addOnCompleteListener {
                    completeCallback(remoteConfig.getValue(key))
                }
            }
    }

    /**
     * A value that cannot be parsed as a boolean yields false instead of throwing.
     */
    private fun getBooleanFromServer(completeCallback: (Boolean) -> Unit, key: String, fetchIntervalInSeconds: Long) {
        tryToGetValueFromServer({
            var result = false
            try {
                result = it.asBoolean()
            } catch (e : IllegalArgumentException) {}
            completeCallback(result)
        },key, fetchIntervalInSeconds)
    }
}
