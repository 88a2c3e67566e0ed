/*
 * Implements AuthorizeApi by forwarding each call to a Retrofit interface obtained from the
 * injected ServiceApi, switching to the IO dispatcher for every request. One service instance is
 * built at construction and reused by four of the five calls, while SMS code generation builds its
 * own service tied to the partner notification id.
 */
package com.garvotix.music.repository.impl

import com.garvotix.music.entity.authEntities.AuthIsBelongsEntity
import com.garvotix.music.entity.authEntities.AuthorizeWithCodeEntity
import com.garvotix.music.entity.authEntities.CountriesEntity
import com.garvotix.music.repository.api.AuthorizeApi
import com.garvotix.music.repository.retrofitApi.RetrofitApi
import com.garvotix.music.service.api.ServiceApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AuthorizeApiImpl : AuthorizeApi, KoinComponent {

    private val serviceApi: ServiceApi by inject()
    /**
     * Runs at construction and resolves serviceApi through Koin first, so Koin must already hold a
     * ServiceApi binding when this class is created.
     */
    private val service = serviceApi.createService(RetrofitApi::class.java)

    override suspend fun phoneIsBelongsPartner(phone: String): AuthIsBelongsEntity = withContext(Dispatchers.IO) {
        service.phoneIsBelongsPartner(phone)
    }

    override suspend fun generateSmsCode(phone: String, partnerNotificationId: String) = withContext(Dispatchers.IO) {
        // Built on each call because it depends on the notification id, so the cached service is
        // not used.
        serviceApi.createServiceWithNotification(RetrofitApi::class.java, partnerNotificationId).generateSmsCode(phone)
    }

    override suspend fun generateCallCode(phone: String) = withContext(Dispatchers.IO) {
        service.generateCallCode(phone)
    }

    override suspend fun authGetCountryCode(): CountriesEntity = withContext(Dispatchers.IO) {
        service.authGetCountryCode()
    }

    override suspend fun authorizeViaCode(password: String, phone: String, device: String): AuthorizeWithCodeEntity =
            withContext(Dispatchers.IO) {
                service.authorizeViaCode(password, phone)
            }
}
