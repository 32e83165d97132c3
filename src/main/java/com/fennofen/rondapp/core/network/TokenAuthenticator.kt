/*
 * Handles 401 challenges by trading the stored refresh token for a new access token and rebuilding
 * the failed request with it. runBlocking drives the suspend calls because OkHttp calls
 * authenticate synchronously; returning null at any step makes OkHttp give up and deliver the 401.
 */
package com.fennofen.rondapp.core.network

import android.content.Context
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.model.LoginResponse
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class TokenAuthenticator(private val context: Context) : Authenticator {

    private val dataStore = DataStoreManager(context)

    override fun authenticate(route: Route?, response: Response): Request? {
        return runBlocking {
            val refresh = dataStore.getRefreshToken()

            if (refresh.isNullOrBlank()) return@runBlocking null

            // Llamada directa al endpoint de refresco con Retrofit
            val newAccess = getNewAccessToken(refresh)

            if (newAccess == null) return@runBlocking null

            // Guardar nuevo access token
            dataStore.saveTokens(newAccess, refresh)

            response.request.newBuilder()
                .header("Authorization", "Bearer $newAccess")
                .build()
        }
    }

    private suspend fun getNewAccessToken(refresh: String): String? {
        return try {
            // A bare Retrofit without the app's interceptors or authenticator, so the refresh call
            // carries no bearer header and cannot re-enter authenticate.
            val retrofit = Retrofit.Builder()
                .baseUrl(RetrofitClient.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(TokenRefreshService::class.java)
            val resp = service.refreshToken(mapOf("refresh" to refresh))
            resp.access
        } catch (e: Exception) {
            null
        }
    }

    interface TokenRefreshService {
        @POST("api/token/refresh/")
        suspend fun refreshToken(@Body body: Map<String, String>): LoginResponse
    }
}
