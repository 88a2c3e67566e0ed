/*
 * Failure listener for a Play services task that only records the exception with Crashlytics and
 * changes nothing else.
 */
package com.garvotix.music.auth.vm

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal object VmAuthStartSmsRetrieverClosure : OnFailureListener {

    override fun onFailure(e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
