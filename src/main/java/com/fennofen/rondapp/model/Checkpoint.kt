/*
 * Checkpoint with an id, a name and a mutable completion flag that starts false.
 */
package com.fennofen.rondapp.model

data class Checkpoint(
    val id: Int,
    val nombre: String,
    var completado: Boolean = false
)
