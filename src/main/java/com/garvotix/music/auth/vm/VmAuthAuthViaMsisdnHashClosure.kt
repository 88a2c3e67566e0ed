/*
 * Finishes header-enrichment sign-in when no user is signed in, using the hashCheckResult that
 * VmAuthCheckMsisdnHashClosure stores on the VmAuth. The user comes from that result or from
 * API.authMSISDN with the stored hash, and is passed to afterHeAuthRoutine on bgDispatcher.
 */
package com.garvotix.music.auth.vm

import android.content.Intent
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.api.API
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmAuthAuthViaMsisdnHashClosure(
    private val auth: VmAuth
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(auth) {
            if (!Auth.isAuth()) {
                hashCheckResult?.let { result ->
                    withContext(bgDispatcher) {
                        var user = result.user
                        val msisdnHash = prefs.msisdnHash
                        // A user with subStatus 3 is fetched again by hash, the same as a missing
                        // user; if the hash is blank, the original user is kept.
                        if (user == null || user.subStatus == 3) {
                            if (!msisdnHash.isNullOrBlank()) {
                                user = API.authMSISDN(msisdnHash, selectedSubscription)
                            }
                        }
                        user?.let {
                            val wasExPhoneNumberSet = !prefs.exPhoneNumber.isNullOrBlank()
                            val hasExPhoneNumberNotChanged =
                                wasExPhoneNumberSet && prefs.exPhoneNumber == it.phone
                            // Keeps exPhoneNumber and experimentalMsisdnHash paired. For example,
                            // if the stored phone equals it.phone but the hashes differ, the
                            // current hash is recorded.
                            if (!prefs.experimentalMsisdnHash.isNullOrBlank() && prefs.experimentalMsisdnHash == msisdnHash) {
                                prefs.exPhoneNumber = it.phone
                            } else if (hasExPhoneNumberNotChanged) {
                                prefs.experimentalMsisdnHash = msisdnHash
                            }
                            afterHeAuthRoutine(it)
                        }
                    }
                }
            }
            // Sent on every path, even when no sign-in was attempted.
            bm.sendBroadcast(Intent("ACTION_HE_AUTH_FINISHED"))
        }
    }
}
