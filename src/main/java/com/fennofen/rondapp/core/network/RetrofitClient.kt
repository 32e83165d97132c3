/*
 * Builds the Retrofit instance and the API service proxies the app uses. Each getClient call
 * creates a fresh DataStoreManager and OkHttpClient, so every provide function returns a service
 * backed by its own client. That client adds the bearer header, refreshes the token on 401 and
 * signals session expiry. Interceptors run in the order added, and the authenticator sits inside
 * them: it retries a 401 before the session interceptor sees the response.
 */
package com.fennofen.rondapp.core.network

import android.content.Context
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.data.network.AuthApiService
import com.fennofen.rondapp.data.network.InstalacionApiService
import com.fennofen.rondapp.data.network.RondaApiService
import com.fennofen.rondapp.data.network.UserApiService
import com.fennofen.rondapp.utils.SessionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    // Setting rondapp.baseUrl points the app at another backend
    val BASE_URL: String
        get() = System.getProperty("rondapp.baseUrl") ?: "https://service.example/"

    fun getClient(context: Context): Retrofit {
        val dataStoreManager = DataStoreManager(context)

        val authInterceptor = AuthInterceptor(dataStoreManager)
        val tokenAuthenticator = TokenAuthenticator(context)
        // Only a 401 that survives the authenticator's retry reaches this callback, which flags
        // the session as expired for the whole app.
        val sessionInterceptor = SessionExpirationInterceptor(dataStoreManager) {
            // callback que se ejecuta al detectar 401
            SessionManager.sessionExpired = true
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor) // agrega Authorization a cada call
            .addInterceptor(sessionInterceptor)
            .authenticator(tokenAuthenticator) // refresca token y reintenta la petición si recibe 401
            .build()

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }

    fun provideRondaApiService(context: Context): RondaApiService {
        return getClient(context).create(RondaApiService::class.java)
    }

    fun provideInstalacionApiService(context: Context): InstalacionApiService {
        return getClient(context).create(InstalacionApiService::class.java)
    }

    fun provideAuthApiService(context: Context): AuthApiService {
        return getClient(context).create(AuthApiService::class.java)
    }

    fun provideUserApiService(context: Context): UserApiService {
        return getClient(context).create(UserApiService::class.java)
    }
}
