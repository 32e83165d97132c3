package com.fennofen.rondapp.model

// Datos del usuario con sesión iniciada, como los muestra HomeScreen
data class UsuarioDto(
    val id: Int,
    val name: String?,
    val role: String?,
    val email: String?,
    val dni: String?
)
