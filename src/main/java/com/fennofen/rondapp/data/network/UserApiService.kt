package com.fennofen.rondapp.data.network

import com.fennofen.rondapp.model.PerfilUsuarioDto
import com.fennofen.rondapp.model.UsuarioDto
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Returns Response, so body() is null unless isSuccessful; check first.
 */
interface UserApiService {
    // Obtener el perfil de un usuario por su id
    @GET("api/usuarios/{id}/")
    suspend fun getPerfilUsuario(@Path("id") userId: Int): Response<PerfilUsuarioDto>

    // El usuario con sesión iniciada, según el token Bearer
    @GET("api/usuarios/me/")
    suspend fun getUsuarioActual(): Response<UsuarioDto>
}
