package com.fennofen.rondapp.model

// Credenciales que lee el endpoint de tokens JWT
data class LoginRequest(
    val username: String,
    val password: String
)
