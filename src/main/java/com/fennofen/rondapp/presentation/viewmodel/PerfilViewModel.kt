/*
 * Holds the user profile fetched from PerfilRepository and exposes it, plus its instalacion and
 * empresa ids, as StateFlows. Nothing loads until fetchPerfil is called, and until a fetch
 * succeeds the profile stays null and both ids read -1.
 */
package com.fennofen.rondapp.presentation.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennofen.rondapp.data.repository.PerfilRepository
import com.fennofen.rondapp.model.PerfilUsuarioDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PerfilViewModel(
    private val repository: PerfilRepository
) : ViewModel() {

    // Estado privado del perfil
    private val _perfil = MutableStateFlow<PerfilUsuarioDto?>(null)
    val perfil: StateFlow<PerfilUsuarioDto?> = _perfil

    // Siguen al perfil (-1 si no hay perfil)
    val idInstalacion: StateFlow<Int> =
        _perfil.map { it?.instalacion ?: -1 }.stateIn(viewModelScope, SharingStarted.Eagerly, -1)
    /**
     * Eager sharing in viewModelScope keeps this value current even when nothing is collecting it.
     */
    val idEmpresa: StateFlow<Int> =
        _perfil.map { it?.empresa ?: -1 }.stateIn(viewModelScope, SharingStarted.Eagerly, -1)

    // Busca el perfil del usuario en el repositorio
    fun fetchPerfil(userId: Int) {
        viewModelScope.launch {
            try {
                val perfilRecibido = repository.getPerfil(userId)
                // Each call launches its own coroutine, so when calls overlap, the fetch that
                // finishes last sets the profile.
                _perfil.value = perfilRecibido
            } catch (e: Exception) {
                // El perfil no cambia
                Log.e("Perfil", "Error obteniendo perfil", e)
            }
        }
    }
}
