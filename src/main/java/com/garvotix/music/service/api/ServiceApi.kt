/*
 * Builds Retrofit services on FlavorConstants.getApiUrl(), with Gson conversion and an OkHttp
 * client that logs each request at BASIC level. The second factory also adds an interceptor that
 * puts the partner notification id header on every request. Each call builds a new client and a
 * new Retrofit instance.
 */
package com.garvotix.music.service.api

import com.garvotix.music.core.data.FlavorConstants
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the Retrofit services of the API on FlavorConstants.getApiUrl(). */
class ServiceApi {

    fun <T> createService(service: Class<T>): T = retrofit(client().build()).create(service)

    /** The same service, with the partner that sends the code (from partners.UserIsBelongs) in every request. */
    fun <T> createServiceWithNotification(service: Class<T>, partnerNotificationId: String): T {
        // header() replaces any header of the same name already on the request rather than adding
        // a second one.
        val client = client().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header(PARTNER_NOTIFICATION_HEADER, partnerNotificationId)
                .build())
        }
        return retrofit(client.build()).create(service)
    }

    private fun client() = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))

    private fun retrofit(client: OkHttpClient) = Retrofit.Builder()
        .baseUrl(FlavorConstants.getApiUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    companion object {
        const val PARTNER_NOTIFICATION_HEADER = "partner-notification-id"
    }
}
