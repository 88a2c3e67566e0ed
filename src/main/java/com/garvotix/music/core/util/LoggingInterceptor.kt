/*
 * Wraps OkHttp's HttpLoggingInterceptor as an Interceptor; by default its level is NONE, so
 * requests pass through unlogged.
 */
package com.garvotix.music.core.util

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class LoggingInterceptor(
    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
        .setLevel(HttpLoggingInterceptor.Level.NONE)
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // What gets logged depends only on the wrapped interceptor's level.
        return loggingInterceptor.intercept(chain)
    }
}
