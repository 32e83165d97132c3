/*
 * Retrofit endpoint that submits a finished round with its QR scans.
 */
package com.fennofen.rondapp.data.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

// Interfaz para API de Rondas
interface RondaApiService {
    /**
     * Wrapping the result in Response exposes the status, so error codes do not throw.
     */
    @POST("api/rondas/finalizar/")
    suspend fun finalizarRonda(@Body ronda: RondaRequest): Response<Unit>
}
