package com.fennofen.rondapp.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennofen.rondapp.data.repository.PerfilRepository
import com.fennofen.rondapp.model.PerfilUsuarioDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PerfilViewModel(
    private val repository: PerfilRepository
) : ViewModel() {

    // Estado privado del perfil
    private val _perfil = MutableStateFlow<PerfilUsuarioDto?>(null)
    /**
     * Null until the first fetchPerfil succeeds.
     */
    val perfil: StateFlow<PerfilUsuarioDto?> = _perfil

    // Cada lectura crea un flujo nuevo con el valor actual del perfil (-1 si no hay perfil)
    val idInstalacion: StateFlow<Int>
        get() = MutableStateFlow(_perfil.value?.instalacion ?: -1)
    val idEmpresa: StateFlow<Int>
        get() = MutableStateFlow(_perfil.value?.empresa ?: -1)

    // Busca el perfil del usuario en el repositorio
    fun fetchPerfil(userId: Int) {
        // Each call starts its own request; when calls overlap, whichever finishes last sets the
        // profile.
        viewModelScope.launch {
            try {
                val perfilRecibido = repository.getPerfil(userId)
                // A null result from the repository clears the current profile.
                _perfil.value = perfilRecibido
            } catch (e: Exception) {
                // Los errores se ignoran y el perfil no cambia
            }
        }
    }
}
