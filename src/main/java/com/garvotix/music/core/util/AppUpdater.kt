/*
 * Uses the Play in-app update API to check for a newer version and then either asks the user
 * through a themed dialog or starts the update flow directly. A listener watches for the download
 * to finish, saves that fact in prefs and offers a snackbar that installs it. State is kept in two
 * persisted prefs flags: updateWasSuggested limits the dialog to one showing, and
 * updateInstallAvailable lets a later checkUpdate finish a download from an earlier session.
 * checkUpdate registers the listener and completeUpdate removes it and clears both flags.
 */
package com.garvotix.music.core.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.IntentSender.SendIntentException
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

object AppUpdater : KoinComponent {
    /**
     * Replaced on every checkUpdate call, after the previous instance is unregistered, so only one
     * listener is registered at a time.
     */
    private lateinit var listener: InstallStateUpdatedListener
    private val context: Context by inject()
    private val prefs: Prefs by inject()
    /**
     * Built on first use of the object from the injected context, so Koin must already provide a
     * Context by then.
     */
    private val appUpdateManager = AppUpdateManagerFactory.create(context)
    /**
     * Stops snackbars from piling up when several DOWNLOADED states arrive within five seconds.
     */
    private var snackbarWasShown = false
    /**
     * Set from the asynchronous availability query, so it holds the result of the last finished
     * check and stays false until one finishes.
     */
    var isUpdateAvailable = false

    fun showUpdateStartedToast() {
        val message = context.getString(R.string.update_downloading_text)
        ToastUtils.showToastBasedOnTheme(context, arrayListOf(message), Toast.LENGTH_LONG)
    }

    /**
     * type is used only when askConfirmation is false. The dialog path always requests a flexible
     * update.
     */
    fun checkUpdate(askConfirmation: Boolean, activity: Activity, type: Int) {
        if (::listener.isInitialized) {
            appUpdateManager.unregisterListener(listener)
        }
        // The listener captures this call's activity and uses it to find the snackbar's container
        // view.
        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // Persisted so that a later checkUpdate, even in a new process, installs the
                // download through completeUpdate.
                prefs.updateInstallAvailable = true
                val container = activity.findViewById<View>(tj.megamusic.R.id.container)
                showSnackbar(container)
            }
        }

        appUpdateManager.registerListener(listener)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                isUpdateAvailable = true
                // updateWasSuggested keeps the dialog to one showing until completeUpdate resets
                // it.
                if (askConfirmation && !prefs.updateWasSuggested) {
                    val builder = if (prefs.theme == "light") {
                        AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Light))
                    } else {
                        AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Dark))
                    }

                    val title = context.getString(R.string.update_available, context.getString(R.string.app_name))

                    builder
                        .setTitle(title)
                        .setMessage(R.string.update_confirmation)
                        .setNegativeButton(R.string.no) { _, _ ->
                            val message = context.getString(R.string.update_later)
                            ToastUtils.showToastBasedOnTheme(context, arrayListOf(message), Toast.LENGTH_LONG)
                        }
                        .setPositiveButton(R.string.yes) { _, _ ->
                            try {
                                appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.FLEXIBLE,
                                    activity,
                                    3
                                )
                            } catch (e: SendIntentException) {
                                Timber.e(e)
                            }
                        }

                    val dialog = builder.create()

                    // make dialog background colored
                    if (prefs.theme == "light") {
                        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.light_dialog_background)))
                    } else {
                        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.dark_dialog_background)))
                    }

                    // show dialog in 10 seconds
                    Handler().postDelayed({
                        // The delay can outlive the activity. A destroyed activity gets no dialog
                        // and no flag, so a later check can still offer the update.
                        if (!activity.isDestroyed) {
                            dialog.show()
                            // Set only once the dialog is actually shown.
                            prefs.updateWasSuggested = true
                        }
                    }, 10000)
                }

                // If askConfirmation is true but the update was already suggested, neither branch
                // starts a flow.
                if (!askConfirmation) {
                    // start the update flow directly with the requested type
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            type,
                            activity,
                            3
                        )
                    } catch (e: SendIntentException) {
                        Timber.e(e)
                    }
                }
            } else {
                isUpdateAvailable = false
            }
        }.addOnFailureListener { e ->
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Runs right away, before the availability query answers. completeUpdate also unregisters
        // the listener that was just registered above.
        if (prefs.updateInstallAvailable) {
            completeUpdate()
        }
    }

    private fun completeUpdate() {
        // Both flags are reset before the install is triggered, so after the restart no dialog is
        // suppressed and no second install is attempted.
        appUpdateManager.unregisterListener(listener)
        prefs.updateWasSuggested = false
        prefs.updateInstallAvailable = false
        appUpdateManager.completeUpdate()
    }

    private fun showSnackbar(view: View) {
        if (snackbarWasShown) {
            return
        }

        val text = context.getString(R.string.update_downloaded)

        // The snackbar lasts 5000 ms, and its action button installs the downloaded update.
        SnackbarUtils.showSnackbarBasedOnTheme(view, text, 5000, context.getString(R.string.update_install)) {
            completeUpdate()
        }

        snackbarWasShown = true

        // Clears the guard after the same 5000 ms the snackbar lasts, so a later DOWNLOADED state
        // can show it again.
        Handler().postDelayed({
            snackbarWasShown = false
        }, 5000)
    }
}
