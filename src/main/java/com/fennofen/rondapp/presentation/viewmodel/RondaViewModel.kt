/*
 * Manages one patrol round for the screen: iniciarRonda stores the start date and time, and
 * finalizarRonda later reuses them to build the RondaRequest it sends through the repository.
 * Checkpoints are fetched from the installation API into a StateFlow list. Each QR scan marks the
 * matching checkpoints with the current location and time. When every checkpoint is done,
 * rondaCompletada turns true. The UI observes the loading flags and the Result in estadoRonda, and
 * clears that Result with limpiarEstado.
 */
package com.fennofen.rondapp.presentation.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.data.network.EscaneoQR
import com.fennofen.rondapp.data.network.RondaRequest
import com.fennofen.rondapp.data.repository.RondaRepository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RondaViewModel(private val context: Context) : ViewModel() {
    private val repository = RondaRepository(context)

    /**
     * Date and time are formatted separately because RondaRequest takes fecha and the hour fields
     * as separate strings.
     */
    private val formatoFecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val formatoHora = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * Written only by iniciarRonda and read by finalizarRonda, so iniciarRonda must run first for
     * the request to carry the real start.
     */
    private var fechaInicio: String = ""
    private var horaInicio: String = ""

    /**
     * Null means no save result is pending, either before any finalizarRonda or after
     * limpiarEstado.
     */
    private val _estadoRonda = MutableStateFlow<Result<Unit>?>(null)
    val estadoRonda: StateFlow<Result<Unit>?> = _estadoRonda

    private val _cargandoUbicacion = MutableStateFlow(false)
    val cargandoUbicacion: StateFlow<Boolean> = _cargandoUbicacion

    private val _cargandoGuardado = MutableStateFlow(false)
    val cargandoGuardado: StateFlow<Boolean> = _cargandoGuardado

    private val _checkpoints = MutableStateFlow<List<CheckpointUI>>(emptyList())
    val checkpoints: StateFlow<List<CheckpointUI>> = _checkpoints

    private val _rondaCompletada = MutableStateFlow(false)
    val rondaCompletada: StateFlow<Boolean> = _rondaCompletada

    private val instalacionApi = RetrofitClient.provideInstalacionApiService(context)

    fun iniciarRonda() {
        val ahora = Date()
        fechaInicio = formatoFecha.format(ahora)
        horaInicio = formatoHora.format(ahora)
        Log.d("Ronda", "iniciarRonda() llamada: fecha=$fechaInicio, hora=$horaInicio")
    }

    /**
     * Only the end hour is taken now; fecha stays the start date, so a round that passes midnight
     * is still sent with the day it began.
     */
    fun finalizarRonda(instalacionId: Int, escaneos: List<EscaneoQR>) {
        val ahora = Date()
        val horaFin = formatoHora.format(ahora)
        val ronda = RondaRequest(
            instalacion = instalacionId,
            fecha = fechaInicio,
            hora_inicio = horaInicio,
            hora_fin = horaFin,
            escaneos = escaneos
        )
        Log.d("Ronda", "Usando fecha=$fechaInicio, hora=$horaInicio")
        viewModelScope.launch {
            // Set inside the coroutine and reset in finally, so the flag drops after success, an
            // HTTP error or an exception alike.
            _cargandoGuardado.value = true
            try {
                val jsonRonda = Gson().toJson(ronda)
                Log.d("RondaRequest", "Body JSON:\n$jsonRonda")

                val response = repository.enviarRonda(ronda)

                if (response.isSuccessful) {
                    _estadoRonda.value = Result.success(Unit)
                } else {
                    // The error body is read once here and reused for both the log and the failure
                    // message.
                    val errorBody = response.errorBody()?.string()
                    Log.e("RondaError", "Error ${response.code()} - Body: $errorBody")
                    _estadoRonda.value = Result.failure(Exception("Error ${response.code()}: $errorBody"))
                }
            } catch (e: Exception) {
                Log.e("RondaException", "Excepción al guardar ronda", e)
                _estadoRonda.value = Result.failure(e)
            } finally {
                _cargandoGuardado.value = false
            }
        }
    }

    /**
     * On success the whole list is replaced, which drops any scan progress; on failure the
     * previous list stays and the error is only logged.
     */
    fun cargarCheckpointsDesdeInstalacion(idInstalacion: Int) {
        viewModelScope.launch {
            try {
                val response = instalacionApi.obtenerInstalacion(idInstalacion)
                val checkpointUI = response.checkpoints.map {
                    CheckpointUI(
                        id = it.id,
                        codigoQR = it.codigo_qr,
                        nombre = it.nombre,
                        latitud = 0.0,
                        longitud = 0.0
                    )
                }
                _checkpoints.value = checkpointUI
            } catch (e: Exception) {
                Log.e("Ronda", "Error cargando checkpoints", e)
            }
        }
    }


    /**
     * Handled as immutable snapshots: updates build new instances with copy and reassign the list,
     * so the StateFlow emits.
     */
    data class CheckpointUI(
        val id: Int,
        val codigoQR: String,
        val nombre: String,
        val latitud: Double,
        val longitud: Double,
        var horaEscaneo: String = "",
        var completado: Boolean = false
    )

    /**
     * Scans can repeat: already completed checkpoints are skipped, and a QR matching no checkpoint
     * leaves the list unchanged.
     */
    fun marcarCheckpointPorQR(qr: String, context: Context) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        _cargandoUbicacion.value = true

        val permisoConcedido = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        /**
         * Without fine location permission nothing is marked and the loading flag is cleared
         * before returning.
         */
        if (!permisoConcedido) {
            Log.e("Ronda", "Permiso de ubicación no concedido")
            _cargandoUbicacion.value = false
            return
        }

        /**
         * Truncation example: 19.4326077 becomes 19432607.7, toInt gives 19432607, and dividing
         * gives 19.432607. A null location stores 0.0 for both coordinates.
         */
        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            null
        ).addOnSuccessListener { location ->
            _checkpoints.value = _checkpoints.value.map { checkpoint ->
                if (checkpoint.codigoQR == qr && !checkpoint.completado) {
                    // Coordinates truncated to 6 decimal places
                    checkpoint.copy(
                        latitud = location?.latitude?.let {
                            (1000000 * it).toInt() / 1E6
                        } ?: 0.0,
                        longitud = location?.longitude?.let {
                            (1000000 * it).toInt() / 1E6
                        } ?: 0.0,
                        horaEscaneo = SimpleDateFormat(
                            "HH:mm:ss",
                            Locale.getDefault()
                        ).format(Date()),
                        completado = true
                    )
                } else {
                    checkpoint
                }
            }
            _cargandoUbicacion.value = false
            // all returns true on an empty list, so a scan with no checkpoints loaded also sets
            // rondaCompletada.
            val todosCompletos = _checkpoints.value.all { it.completado }
            if (todosCompletos) {
                _rondaCompletada.value = true
            }
        }.addOnFailureListener {
            // On a location failure no checkpoint is marked and only the loading flag is cleared.
            _cargandoUbicacion.value = false
        }
    }

    /**
     * Coordinates from earlier scans are kept; only the scan time and the completed flag are
     * reset.
     */
    fun reiniciarRonda() {
        _checkpoints.value = _checkpoints.value.map {
            it.copy(horaEscaneo = "", completado = false)
        }
        _rondaCompletada.value = false
    }

    /**
     * Clears only the dialog flag; the checkpoints stay completed.
     */
    fun cerrarDialogoCompletado() {
        _rondaCompletada.value = false
    }

    fun limpiarEstado() {
        _estadoRonda.value = null
    }

}
