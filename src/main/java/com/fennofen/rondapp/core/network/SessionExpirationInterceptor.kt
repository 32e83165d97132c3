/*
 * Clears stored tokens and notifies the app whenever a response comes back with status 401.
 */
package com.fennofen.rondapp.core.network

import com.fennofen.rondapp.data.DataStoreManager
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class SessionExpirationInterceptor(
    private val dataStore: DataStoreManager,
    private val onSessionExpired: () -> Unit // callback para UI
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        if (response.code == 401) {
            // Tokens are cleared before the callback, so the app already sees them gone; the 401
            // response is still returned to the caller.
            runBlocking {
                dataStore.clearTokens()
            }
            onSessionExpired() // avisar a la app
        }

        return response
    }
}
