/*
 * Persists the session's access and refresh tokens in a preferences DataStore named "sesion" and
 * reads them back. Every instance goes through the same process-wide store, so tokens written
 * through one instance are seen by any other.
 */
package com.fennofen.rondapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

// Un solo DataStore por archivo en el proceso, aunque DataStoreManager se cree muchas veces
private val Context.sesionDataStore: DataStore<Preferences> by preferencesDataStore(name = "sesion")

/**
 * Guarda los tokens de acceso y de refresco de la sesión.
 */
class DataStoreManager(private val context: Context) {

    private val accessKey = stringPreferencesKey("access_token")
    private val refreshKey = stringPreferencesKey("refresh_token")

    // Both keys are written in a single edit, so a reader never sees a new access token paired
    // with an old refresh token.
    suspend fun saveTokens(access: String, refresh: String) {
        context.sesionDataStore.edit {
            it[accessKey] = access
            it[refreshKey] = refresh
        }
    }

    // Null cuando no hay token guardado
    suspend fun getAccessToken(): String? = context.sesionDataStore.data.first()[accessKey]

    // Reads the current snapshot once; null when nothing is stored.
    suspend fun getRefreshToken(): String? = context.sesionDataStore.data.first()[refreshKey]

    // Empties the whole "sesion" store, so both tokens go together.
    suspend fun clearTokens() {
        context.sesionDataStore.edit { it.clear() }
    }
}
