package com.fennofen.rondapp.data.network

// Representa la estructura de una instalación
data class InstalacionConCheckpointsDto(
    val id: Int,
    val nombre: String,
    val direccion: String,
    val checkpoints: List<CheckpointDto>
)
