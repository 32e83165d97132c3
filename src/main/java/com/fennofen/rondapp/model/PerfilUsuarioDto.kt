/*
 * Profile record with an id, a user string, and integer empresa and instalacion ids.
 */
package com.fennofen.rondapp.model

data class PerfilUsuarioDto(
    val id: Int,
    val user: String,
    val empresa: Int,
    val instalacion: Int
)
