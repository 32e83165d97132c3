package com.fennofen.rondapp.utils

object SessionManager {
    /**
     * Held in memory only, so it is false again after each process restart.
     */
    var sessionExpired: Boolean = false
}
