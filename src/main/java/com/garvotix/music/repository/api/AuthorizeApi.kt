/*
 * Declares the suspend calls for phone sign-in: checking a phone against a partner, requesting an
 * SMS or call code, fetching country codes and exchanging a code for authorization.
 */
package com.garvotix.music.repository.api

import com.garvotix.music.entity.authEntities.AuthEntity
import com.garvotix.music.entity.authEntities.AuthIsBelongsEntity
import com.garvotix.music.entity.authEntities.AuthorizeWithCodeEntity
import com.garvotix.music.entity.authEntities.CountriesEntity

interface AuthorizeApi {
    suspend fun phoneIsBelongsPartner(phone: String): AuthIsBelongsEntity

    suspend fun generateSmsCode(phone: String, partnerNotificationId: String): AuthEntity

    suspend fun generateCallCode(phone: String): AuthEntity

    suspend fun authGetCountryCode(): CountriesEntity

    /**
     * Callers that omit device get "android", and overriding implementations inherit this default.
     */
    suspend fun authorizeViaCode(password: String, phone: String, device: String = "android"): AuthorizeWithCodeEntity
}
