/*
 * Tracks progress through a fixed list of five checkpoints and raises a flag when all are done.
 * Both marking methods replace the list with a mapped copy, so StateFlow collectors receive a new
 * value, and then set the completion flag if every checkpoint is completed. Only
 * cerrarDialogoCompletado clears the flag; reiniciarRonda resets the checkpoints but leaves it as
 * it is.
 */
package com.fennofen.rondapp.ui.ronda

import androidx.lifecycle.ViewModel
import com.fennofen.rondapp.model.Checkpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RondaViewModel : ViewModel() {

    // Simulación de checkpoints
    private val _checkpoints = MutableStateFlow(
        listOf(
            Checkpoint(id = 1, nombre = "Portón Principal"),
            Checkpoint(id = 2, nombre = "Patio Interior"),
            Checkpoint(id = 3, nombre = "Bodega Norte"),
            Checkpoint(id = 4, nombre = "Sala de Control"),
            Checkpoint(id = 5, nombre = "Salida Vehicular")
        )
    )
    private val _rondaCompletada = MutableStateFlow(false)
    val rondaCompletada: StateFlow<Boolean> = _rondaCompletada


    val checkpoints: StateFlow<List<Checkpoint>> = _checkpoints

    // Función que marca un checkpoint como completado
    fun marcarCheckpoint(id: Int) {
        // An id that matches no checkpoint leaves every entry unchanged, and the completion check
        // below still runs.
        _checkpoints.value = _checkpoints.value.map {
            if (it.id == id) it.copy(completado = true) else it
        }
        // Reads the just-assigned value, so the check includes the mark made above.
        if (_checkpoints.value.all { it.completado }) _rondaCompletada.value = true
    }

    // Método para reiniciar la ronda
    fun reiniciarRonda() {
        // Does not touch _rondaCompletada, so a true flag stays set until cerrarDialogoCompletado
        // runs.
        _checkpoints.value = _checkpoints.value.map { it.copy(completado = false) }
    }
    fun marcarCheckpointPorQR(qrCode: String) {
        _checkpoints.value = _checkpoints.value.map {
            // Case-insensitive substring test: "ronda-p3" completes checkpoint 3; entries already
            // completed are kept unchanged.
            if (!it.completado && qrCode.contains("P${it.id}", ignoreCase = true)) {
                it.copy(completado = true)
            } else it
        }

        // Si todos están completos, marcar ronda como completada
        if (_checkpoints.value.all { it.completado }) {
            _rondaCompletada.value = true
        }
    }
    /**
     * Resets only the flag; the checkpoints stay completed.
     */
    fun cerrarDialogoCompletado() {
        _rondaCompletada.value = false
    }

}
