/*
 * Gets a Firebase instance-ID token, caches it in Prefs and registers it with the backend through
 * API.registerDevice on a JobIntentService worker thread. startRegistration enqueues the work
 * unless Prefs says the token was already sent for the current locale code. onHandleWork reuses
 * the stored token or fetches a new one, marking it unsent until registration succeeds.
 */
package com.garvotix.music.fcm

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.Locale
import com.google.firebase.iid.FirebaseInstanceId

import java.util.concurrent.CountDownLatch

import kotlin.jvm.JvmStatic

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RegistrationJobIntentService : JobIntentService(), KoinComponent {

    private val prefs by inject<Prefs>()


    override fun onHandleWork(intent: Intent) {
        var result = prefs.getGCMToken()

        if (result == null) {
            // The latch blocks this worker until the Firebase task reports success or failure, so
            // result is set before it is read below.
            val latch = CountDownLatch(1)
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
                result = it.token
                result?.let {
                    prefs.setGCMToken(it)
                    prefs.setGCMTokenSended(false)
                }
                latch.countDown()
            }.addOnFailureListener {
                latch.countDown()
            }
            latch.await()
        }

        result?.let {
            val sended = API.registerDevice(it)
            // The locale is stored only after a successful send, so a later locale change makes
            // startRegistration enqueue the work again.
            prefs.setGCMTokenSended(sended)
            if(sended){
                prefs.setGCMLocale(Locale.getCurrentCode())
            }
        }
    }


    companion object {

        private const val JOB_ID = 1000

        @JvmStatic
        fun startRegistration(context: Context, prefs: Prefs) {
            if (prefs.isGCMTokenSended() && Locale.getCurrentCode() == prefs.getGCMLocale()) {
                return
            }
            enqueueWork(
                context, RegistrationJobIntentService::class.java,
                JOB_ID,
                Intent(context, RegistrationJobIntentService::class.java)
            )
        }
    }
}
