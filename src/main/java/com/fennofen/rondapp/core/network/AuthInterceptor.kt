/*
 * Adds the stored access token to each outgoing request as a bearer Authorization header.
 */
package com.fennofen.rondapp.core.network

import com.fennofen.rondapp.data.DataStoreManager
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val dataStoreManager: DataStoreManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // intercept is synchronous, so runBlocking waits on the suspend DataStore read; a null or
        // empty token sends the request unmodified.
        val token = runBlocking { dataStoreManager.getAccessToken() }
        val request = if (token.isNullOrEmpty()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        }
        return chain.proceed(request)
    }
}
