/*
 * Data holder pairing an access string with a refresh string.
 */
package com.fennofen.rondapp.model

data class LoginResponse(
    val access: String,
    val refresh: String
)
