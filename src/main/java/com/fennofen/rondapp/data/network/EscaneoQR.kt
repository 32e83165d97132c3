package com.fennofen.rondapp.data.network

// Representa un punto de control escaneado con QR
data class EscaneoQR(
    val codigo_qr: String,       // QR del checkpoint
    val hora_escaneo: String,    // Hora del escaneo
    val latitud: Double,         // Latitud de la ubicación
    val longitud: Double         // Longitud de la ubicación
)
