/*
 * Loads the installation list from the network into a StateFlow that observers can collect. The
 * API service comes from RetrofitClient using the given Context, and loading starts once in init
 * and can be rerun by calling cargarInstalaciones.
 */
package com.fennofen.rondapp.presentation.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.data.network.InstalacionApiService
import com.fennofen.rondapp.data.network.InstalacionDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class InstalacionViewModel(private val context: Context) : ViewModel() {

    private val api: InstalacionApiService =
        RetrofitClient.provideInstalacionApiService(context)

    private val _instalaciones = MutableStateFlow<List<InstalacionDto>>(emptyList())
    val instalaciones: StateFlow<List<InstalacionDto>> = _instalaciones

    init {
        cargarInstalaciones()
    }

    fun cargarInstalaciones() {
        viewModelScope.launch {
            try {
                // Llama a la API y recibe un List<InstalacionDto>
                val lista = api.obtenerInstalaciones()
                // Each successful load replaces the whole previous list.
                _instalaciones.value = lista
            } catch (e: Exception) {
                // On failure the error is only logged, and the previous list, initially empty,
                // stays in place.
                Log.e("Instalaciones", "Error cargando", e)
            }
        }
    }
}
