/*
 * Builds InstalacionViewModel with the Context it needs, because the ViewModelProvider default
 * cannot pass constructor arguments.
 */
package com.fennofen.rondapp.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InstalacionViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(InstalacionViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return InstalacionViewModel(context) as T
        }
        // Any other requested class is rejected with this exception.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
