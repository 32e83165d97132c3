/*
 * Retrofit reads of installations: a summary list, or one installation with its checkpoints.
 */
package com.fennofen.rondapp.data.network

import retrofit2.http.GET
import retrofit2.http.Path

// API Interfaz
interface InstalacionApiService {
    @GET("api/instalaciones/")
    suspend fun obtenerInstalaciones(): List<InstalacionDto>

    /**
     * The id fills the path segment, so 7 requests api/instalaciones/7/.
     */
    @GET("api/instalaciones/{id}/")
    suspend fun obtenerInstalacion(@Path("id") id: Int): InstalacionConCheckpointsDto
}
