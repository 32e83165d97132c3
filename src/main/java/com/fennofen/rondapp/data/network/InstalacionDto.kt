package com.fennofen.rondapp.data.network

// Modelo de datos para representar una instalacion
data class InstalacionDto(
    val id: Int,
    val nombre: String
)
