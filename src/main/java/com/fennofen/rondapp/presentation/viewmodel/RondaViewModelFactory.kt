/*
 * Lets ViewModelProvider build RondaViewModel with the Context it needs in its constructor.
 */
package com.fennofen.rondapp.presentation.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory personalizada para crear instancias de RondaViewModel.
 */
class RondaViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that RondaViewModel cannot be assigned to is rejected with
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(RondaViewModel::class.java)) {
            return RondaViewModel(context) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
