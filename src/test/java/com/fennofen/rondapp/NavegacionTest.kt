/*
 * Runs end-to-end navigation through the bottom bar for guardia2. It also checks
 * InstalacionViewModel and PerfilViewModel directly, outside any screen.
 */
package com.fennofen.rondapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.data.repository.PerfilRepository
import com.fennofen.rondapp.model.LoginRequest
import com.fennofen.rondapp.presentation.viewmodel.InstalacionViewModel
import com.fennofen.rondapp.presentation.viewmodel.InstalacionViewModelFactory
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NavegacionTest : AppTestBase() {

    @Test
    fun barraInferiorAbreInfoAvisoDePuntosYLaRondaDeLaInstalacionDelUsuario() {
        val escenario = abrir()
        iniciarSesion("guardia2", "ronda456")
        // Home showing this name means the profile request has succeeded.
        esperarTexto("Nombre: María Soto")

        compose.onNodeWithContentDescription("INFO", useUnmergedTree = true).performClick()
        esperarTexto("¿Qué es RondApp?")
        compose.onNodeWithText("Advertencia sobre el uso indebido").assertExists()
        compose.onNodeWithText("Todos los derechos reservados", substring = true).assertExists()

        // For this account the points item only opens an access notice, which OK must dismiss.
        compose.onNodeWithContentDescription("Puntos", useUnmergedTree = true).performClick()
        esperarTexto("No tienes acceso a los puntos")
        compose.onNodeWithText("OK").performClick()
        assertEquals(0, cuenta("No tienes acceso a los puntos"))

        // The round opens on the installation from guardia2's profile, and its three checkpoints
        // all start pending.
        abrirRondaDelUsuario(escenario)
        esperarTexto("Recepción")
        compose.onNodeWithText("Estacionamiento").assertExists()
        compose.onNodeWithText("Azotea").assertExists()
        assertEquals(3, cuenta("Pendiente"))
    }

    @Test
    fun viewModelsCarganLasInstalacionesYLosIdsDelPerfil() {
        // Logs in through the API directly and saves the tokens, so that requests from view models
        // built without an activity find them.
        val login = runBlocking {
            RetrofitClient.provideAuthApiService(context).login(LoginRequest("guardia1", "ronda123"))
        }
        runBlocking { DataStoreManager(context).saveTokens(login.access, login.refresh) }
        val viewModel = InstalacionViewModelFactory(context).create(InstalacionViewModel::class.java)
        // Nothing else is called before this, so the list is loaded by the view model on its own;
        // the test only waits until it is non-empty.
        esperar { viewModel.instalaciones.value.isNotEmpty() }
        assertEquals(listOf("Bodega Central", "Edificio Norte"), viewModel.instalaciones.value.map { it.nombre })

        // Flows taken before the profile loads follow it
        val perfilViewModel = PerfilViewModel(PerfilRepository(context))
        val (instalacion, empresa) = perfilViewModel.idInstalacion to perfilViewModel.idEmpresa
        perfilViewModel.fetchPerfil(1)
        esperar { perfilViewModel.perfil.value != null }
        // Both ids come from profile 1, fetched above.
        assertEquals(1 to 1, instalacion.value to empresa.value)
    }
}
