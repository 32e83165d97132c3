/*
 * Fetches a user's profile by id through the user API service and turns any unsuccessful response
 * into null.
 */
package com.fennofen.rondapp.data.repository

import android.content.Context
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.model.PerfilUsuarioDto

class PerfilRepository(context: Context) {
    private val api = RetrofitClient.provideUserApiService(context)

    // Null cuando la respuesta no es exitosa
    suspend fun getPerfil(userId: Int): PerfilUsuarioDto? {
        // Network exceptions are not caught here and reach the caller; a successful response with
        // no body also yields null.
        val response = api.getPerfilUsuario(userId)
        return if (response.isSuccessful) response.body() else null
    }
}
