/*
 * Declares suspend Retrofit GET calls to a single root path, where the `method` query value picks
 * the server operation. The calls fetch the country list, request a phone code by SMS or by voice
 * call, check whether a phone belongs to a partner, and authorize with the received code. Each
 * call maps its JSON response to an entity. The interface fixes no order between the calls.
 */
package com.garvotix.music.repository.retrofitApi

import com.garvotix.music.entity.authEntities.AuthEntity
import com.garvotix.music.entity.authEntities.AuthIsBelongsEntity
import com.garvotix.music.entity.authEntities.AuthorizeWithCodeEntity
import com.garvotix.music.entity.authEntities.CountriesEntity
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface RetrofitApi {
    /**
     * Unlike the other calls, this one sends no parameters and no extra headers.
     */
    @GET("/?method=country.countriesList")
    suspend fun authGetCountryCode(): CountriesEntity

    @GET("/?method=user.GenerateSmsCode")
    @Headers(
        "Content-Type: application/json",
        "partner-id: enaza"
    )
    suspend fun generateSmsCode(
        @Query("phone") phone: String
    ): AuthEntity

    @GET("/?method=user.GenerateCallCode")
    @Headers(
        "Content-Type: application/json",
        "partner-id: enaza"
    )
    suspend fun generateCallCode(
        @Query("phone") phone: String
    ): AuthEntity

    @GET("/?method=partners.UserIsBelongs")
    @Headers(
        "Content-Type: application/json"
    )
    suspend fun phoneIsBelongsPartner(
        @Query("phone") phone: String
    ): AuthIsBelongsEntity

    @GET("/?method=auth.AuthorizeViaSMS")
    @Headers(
        "Content-Type: application/json",
        "partner_id: enaza"
    )
    /**
     * Each argument is sent as a query parameter. `device` defaults to "android", so callers can
     * pass just the password and the phone.
     */
    suspend fun authorizeViaCode(
        @Query("password") password: String,
        @Query("phone") phone: String,
        @Query("device") device: String = "android",
    ): AuthorizeWithCodeEntity
}
