/*
 * Checks the header-enrichment hash for three company builds and picks the auth screen's next
 * step. It reuses the cached hash or, off Wi-Fi, fetches one on bgDispatcher, then validates it
 * with API.checkMsisdnHash. It stores the valid result in hashCheckResult for the sign-in step. A
 * missing or invalid result broadcasts ACTION_HE_AUTH_FINISHED. A stopped subscription with
 * available changes opens subscription selection or a renewal dialog, depending on RemoteConfig.
 * Every other result broadcasts ACTION_HE_CHECK_FINISHED.
 */
package com.garvotix.music.auth.vm

import android.content.Intent
import com.garvotix.music.BuildConfig
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus
import com.garvotix.music.core.util.RemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmAuthCheckMsisdnHashClosure(
    private val auth: VmAuth
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(auth) {
            // header enrichment check runs only for these builds
            if (BuildConfig.COMPANY == CompanyName.BEELINE
                || BuildConfig.COMPANY == CompanyName.KCELL
                || BuildConfig.COMPANY == CompanyName.DEVELOP
            ) {
                heInProcess = true
                // When a hash is cached it is reused. On Wi-Fi nothing is fetched, so the hash
                // stays null and the flow ends with ACTION_HE_AUTH_FINISHED.
                val msisdnHash = prefs.msisdnHash
                    ?: if (networkUtils.isConnectedViaWifi) null else withContext(bgDispatcher) {
                        API.getMSISDNHashUnsafe()
                    }
                // Caches the fetched hash only when none was cached and it is not empty.
                if (prefs.msisdnHash == null) {
                    msisdnHash?.let {
                        if (msisdnHash.isNotEmpty())
                            prefs.msisdnHash = it
                    }
                }
                val res = if (!msisdnHash.isNullOrEmpty()) {
                    withContext(bgDispatcher) {
                        val result = API.checkMsisdnHash(msisdnHash)
                        val checkResult = result?.value
                        if (checkResult != null) {
                            if (checkResult.isValid) {
                                checkResult
                            } else {
                                // An invalid hash is cleared so that a later run fetches a new
                                // one.
                                prefs.msisdnHash = null
                                null
                            }
                        }
                        else null
                    }
                } else { null }
                // Assigned even when null, which makes the sign-in step skip its work.
                hashCheckResult = res
                if (res == null) {
                    bm.sendBroadcast(Intent("ACTION_HE_AUTH_FINISHED"))
                } else {
                    // For example, a STOPPED_SUBSCRIPTION status with a user holding two
                    // availableChanges leads to a renewal choice. A null user, or a null or empty
                    // list, falls through to ACTION_HE_CHECK_FINISHED.
                    if (res.status?.status == SubStatusStatus.STOPPED_SUBSCRIPTION.value &&
                        res.user != null &&
                        res.user.availableChanges != null &&
                        res.user.availableChanges!!.isNotEmpty()
                    ) {
                        if (RemoteConfig.isSubsVisibleWhenRenewing) {
                            subscriptions = res.status
                            bm.sendBroadcast(Intent("ACTION_START_HE_SUBSCRIPTION_SELECT"))
                        } else {
                            subscriptions = res.status
                            showSubRenewalDialog.postValue(
                                VmAuth.SubRenewalConfirm(res.status, Intent("ACTION_HE_CHECK_FINISHED"))
                            )
                        }
                    } else {
                        bm.sendBroadcast(Intent("ACTION_HE_CHECK_FINISHED"))
                    }
                }
            } else {
                bm.sendBroadcast(Intent("ACTION_HE_AUTH_FINISHED"))
            }
        }
    }
}
