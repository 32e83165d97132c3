package com.fennofen.rondapp.data.network

// Modelo para la solicitud de cerrar ronda
data class RondaRequest(
    val instalacion: Int,
    val fecha: String,
    val hora_inicio: String,
    val hora_fin: String,
    val escaneos: List<EscaneoQR>
)
