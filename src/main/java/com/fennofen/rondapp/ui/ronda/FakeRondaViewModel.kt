/*
 * Holds fixed sample checkpoints and Compose state holders for the round screen, with no logic
 * behind them. The checkpoint list is exposed read-only through a StateFlow and never changes,
 * since no method writes to it. The flags and the result holder are MutableState values that
 * callers can read or set directly, starting at false and null. It does not extend ViewModel, so
 * no lifecycle scope manages it.
 */
package com.fennofen.rondapp.ui.ronda

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.fennofen.rondapp.data.network.EscaneoQR
import com.fennofen.rondapp.model.Checkpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel simulado del modo ronda (solo para desarrollo frontal).
 * Usa datos falsos y todas las funciones están vacías.
 */
class FakeRondaViewModel {

    /**
     * Only the first entry starts completed, so a screen showing this list sees one of ten
     * checkpoints done.
     */
    private val _checkpoints = MutableStateFlow(
        listOf(
            Checkpoint(id = 1, nombre = "Puesto 1", completado = true),
            Checkpoint(id = 2, nombre = "Almacén", completado = false),
            Checkpoint(id = 3, nombre = "Oficina", completado = false),
            Checkpoint(id = 3, nombre = "casa", completado = false),
            Checkpoint(id = 3, nombre = "bodega 1", completado = false),
            Checkpoint(id = 3, nombre = "bodega 2", completado = false),
            Checkpoint(id = 3, nombre = "Talleres", completado = false),
            Checkpoint(id = 3, nombre = "Maquinaria", completado = false),
            Checkpoint(id = 3, nombre = "Esquina SO", completado = false),
            Checkpoint(id = 3, nombre = "Bodega Este", completado = false),

        )
    )

    /**
     * Typed as StateFlow so collectors cannot replace the list through this property.
     */
    val checkpoints: StateFlow<List<Checkpoint>> = _checkpoints
    val rondaCompletada: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Starts null; once set it holds a Result<Unit>, so a reader can tell the unset state apart
     * from a success or a failure.
     */
    val estadoRonda: MutableState<Result<Unit>?> = mutableStateOf<Result<Unit>?>(null)
    /**
     * Both loading flags start false and change only when a caller sets them.
     */
    val cargandoUbicacion: MutableState<Boolean> = mutableStateOf(false)
    val cargandoGuardado: MutableState<Boolean> = mutableStateOf(false)


    // Todas las funciones vacías (no hacen nada)
    fun marcarCheckpointPorQR(codigoQR: String, context: Context) { }
    fun reiniciarRonda() { }
    fun finalizarRonda(instalacionId: Int, escaneos: List<EscaneoQR>) { }
    fun limpiarEstado() { }
    fun cerrarDialogoCompletado() { }
}
