package com.fennofen.rondapp

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.model.LoginRequest
import com.fennofen.rondapp.presentation.viewmodel.InstalacionViewModel
import com.fennofen.rondapp.presentation.viewmodel.InstalacionViewModelFactory
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NavegacionTest : AppTestBase() {

    @Test
    fun barraInferiorAbreInfoAvisoDePuntosYLaRondaDeLaInstalacionDelUsuario() {
        val escenario = abrir()
        iniciarSesion("guardia2", "ronda456")
        esperarTexto("Nombre: María Soto")

        compose.onNodeWithContentDescription("INFO", useUnmergedTree = true).performClick()
        esperarTexto("¿Qué es RondApp?")
        compose.onNodeWithText("Advertencia sobre el uso indebido").assertExists()
        compose.onNodeWithText("Todos los derechos reservados", substring = true).assertExists()

        compose.onNodeWithContentDescription("Puntos", useUnmergedTree = true).performClick()
        esperarTexto("No tienes acceso a los puntos")
        compose.onNodeWithText("OK").performClick()
        assertEquals(0, cuenta("No tienes acceso a los puntos"))

        // Ronda needs the signed-in user's profile, which home asked for
        lateinit var perfilViewModel: PerfilViewModel
        escenario.onActivity { perfilViewModel = ViewModelProvider(it)[PerfilViewModel::class.java] }
        compose.waitUntil(10_000) { perfilViewModel.perfil.value != null }
        compose.onNodeWithContentDescription("Ronda", useUnmergedTree = true).performClick()
        esperarTexto("Recepción")
        compose.onNodeWithText("Estacionamiento").assertExists()
        compose.onNodeWithText("Azotea").assertExists()
        assertEquals(3, cuenta("Pendiente"))
    }

    @Test
    fun instalacionViewModelCargaLasInstalacionesDelBackend() {
        val login = runBlocking {
            RetrofitClient.provideAuthApiService(context).login(LoginRequest("guardia1", "ronda123"))
        }
        runBlocking { DataStoreManager(context).saveTokens(login.access, login.refresh) }
        val viewModel = InstalacionViewModelFactory(context).create(InstalacionViewModel::class.java)
        repeat(100) {
            if (viewModel.instalaciones.value.isEmpty()) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(listOf("Bodega Central", "Edificio Norte"), viewModel.instalaciones.value.map { it.nombre })
    }
}
