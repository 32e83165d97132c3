/*
 * Drives the app's login, logout and token-refresh flows through the Compose UI and checks, after
 * each step, both what is on screen and which access and refresh tokens DataStoreManager holds.
 * Each test opens the app with abrir(), and all but the third log in through iniciarSesion(). The
 * third test gets a refresh token straight from the auth API before the app opens. Token reads are
 * wrapped in runBlocking so the test can read them synchronously between UI steps.
 */
package com.fennofen.rondapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.model.LoginRequest
import com.fennofen.rondapp.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SesionTest : AppTestBase() {
    /**
     * This is a getter, so each read builds a new DataStoreManager over the test context instead
     * of keeping one instance for the whole test.
     */
    private val tokens get() = DataStoreManager(context)

    @Test
    fun loginConClaveErradaSeQuedaYConLaCorrectaMuestraElPerfil() {
        abrir()
        iniciarSesion(clave = "equivocada")
        esperarTexto("Usuario o contraseña incorrectos")
        compose.onNodeWithText("Iniciar sesión").assertExists()
        // A rejected login must leave no access token stored, so only the later correct login can
        // fill it.
        assertNull(runBlocking { tokens.getAccessToken() })

        // Only the password is replaced before retrying, so the same form is reused without
        // reopening the app.
        compose.onNodeWithText("Contraseña").performTextReplacement("ronda123")
        compose.onNodeWithText("Ingresar").performClick()
        esperarTexto("Nombre: Juan Pérez")
        compose.onNodeWithText("Puesto: Guardia de seguridad").assertExists()
        compose.onNodeWithText("Email: juan.perez@inout.example").assertExists()
        compose.onNodeWithText("Cédula: 12.345.678-9").assertExists()
        assertNotNull(runBlocking { tokens.getAccessToken() })
        assertNotNull(runBlocking { tokens.getRefreshToken() })
    }

    @Test
    fun cerrarSesionNoCierraYSiVuelveAlLoginSinHistorial() {
        val escenario = abrir()
        iniciarSesion()
        esperarTexto("Nombre: Juan Pérez")
        compose.onNodeWithText("Cerrar Sesion").performClick()
        compose.onNodeWithText("No").performClick()
        // Answering No must dismiss the confirmation dialog, so its question is no longer found,
        // and the profile must stay on screen.
        assertEquals(0, cuenta("¿Seguro que deseas salir?"))
        compose.onNodeWithText("Nombre: Juan Pérez").assertExists()

        compose.onNodeWithText("Cerrar Sesion").performClick()
        compose.onNodeWithText("Sí").performClick()
        esperarTexto("Iniciar sesión")
        assertNull(runBlocking { tokens.getAccessToken() })
        // Back on the login screen must finish the activity, which shows the profile screen was
        // not left underneath it.
        escenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        escenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun conSesionGuardadaUnAccesoRechazadoSeRefrescaYSeReintenta() {
        val login = runBlocking {
            RetrofitClient.provideAuthApiService(context).login(LoginRequest("guardia2", "ronda456"))
        }
        // This pairs a valid refresh token with an unusable access token, so opening the app must
        // refresh and retry to reach the profile.
        runBlocking { tokens.saveTokens("vencido", login.refresh) }
        abrir()
        esperarTexto("Nombre: María Soto")
        // The retry must have stored a new access token and must not have marked the session as
        // expired.
        assertNotEquals("vencido", runBlocking { tokens.getAccessToken() })
        assertTrue(!SessionManager.sessionExpired)
    }

    @Test
    fun unRefrescoRechazadoMientrasSeUsaLaAppTerminaEnElLogin() {
        abrir()
        iniciarSesion()
        esperarTexto("Nombre: Juan Pérez")
        // Both tokens are replaced with unusable ones after login, so the next protected request
        // fails and its refresh fails too.
        runBlocking { tokens.saveTokens("vencido", "tambien-vencido") }
        // useUnmergedTree lets the INFO content description be found on the icon itself even when
        // its parent merges semantics.
        compose.onNodeWithContentDescription("INFO", useUnmergedTree = true).performClick()
        esperarTexto("Iniciar sesión")
        assertTrue(SessionManager.sessionExpired)
        // A failed refresh must clear the stored refresh token as well as mark the session as
        // expired.
        assertNull(runBlocking { tokens.getRefreshToken() })
    }
}
