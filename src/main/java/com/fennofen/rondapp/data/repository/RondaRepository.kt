/*
 * Sends a finished round to the round API service and returns the raw Retrofit response.
 */
package com.fennofen.rondapp.data.repository

import android.content.Context
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.data.network.RondaRequest
import retrofit2.Response

class RondaRepository(context: Context) {
    private val api = RetrofitClient.provideRondaApiService(context)

    /**
     * The caller must check isSuccessful itself, and exceptions from the call propagate unchanged.
     */
    suspend fun enviarRonda(ronda: RondaRequest): Response<Unit> = api.finalizarRonda(ronda)
}
