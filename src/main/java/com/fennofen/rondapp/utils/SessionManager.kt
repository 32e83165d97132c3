/*
 * Keeps a single process-wide session-expired flag that Compose can observe.
 */
package com.fennofen.rondapp.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SessionManager {
    /**
     * Starts false; assigning it recomposes any composables that read it.
     */
    var sessionExpired: Boolean by mutableStateOf(false)
}
