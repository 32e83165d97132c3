/*
 * Loads the signed-in user from the user API and exposes it as a read-only StateFlow for the UI to
 * collect. Each call to cargarPerfilUsuario starts a new coroutine in viewModelScope, and that
 * coroutine is cancelled when the ViewModel is cleared.
 */
package com.fennofen.rondapp.presentation.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.model.UsuarioDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UserViewModel(context: Context) : ViewModel() {

    private val api = RetrofitClient.provideUserApiService(context)

    // Null hasta que se carga el perfil del usuario con sesión iniciada
    private val _perfilUsuario = MutableStateFlow<UsuarioDto?>(null)
    val perfilUsuario: StateFlow<UsuarioDto?> = _perfilUsuario

    fun cargarPerfilUsuario() {
        viewModelScope.launch {
            try {
                val response = api.getUsuarioActual()
                // A non-2xx response leaves the current value in place, so a failed request never
                // replaces a profile that has already loaded.
                if (response.isSuccessful) {
                    _perfilUsuario.value = response.body()
                }
            } catch (e: Exception) {
                // Any exception is logged and swallowed, and the flow keeps its last value.
                Log.e("Usuario", "Error cargando perfil", e)
            }
        }
    }
}
