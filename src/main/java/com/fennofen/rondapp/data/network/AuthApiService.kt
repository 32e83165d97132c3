/*
 * Retrofit endpoint that posts login credentials to obtain a token.
 */
package com.fennofen.rondapp.data.network

import com.fennofen.rondapp.model.LoginRequest
import com.fennofen.rondapp.model.LoginResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Interfaz Retrofit para manejar autenticaciones.
 */
interface AuthApiService {
    /**
     * Replies outside 2xx throw an HttpException instead of returning a body.
     */
    @POST("api/token/")
    suspend fun login(@Body request: LoginRequest): LoginResponse
}
