package com.fennofen.rondapp.data.network

// Representa un checkpoint (punto de control)
data class CheckpointDto(
    val id: Int,
    val nombre: String,
    val codigo_qr: String
)
