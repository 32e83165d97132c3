/*
 * Base class for Robolectric tests that drive the real MainActivity against a local Backend,
 * started once per JVM. Before each test it starts the backend if needed, wipes the stored tokens
 * and resets the expired-session flag, so every test opens on Login. The helpers wait on the
 * Compose rule while the main looper runs, type credentials, count text nodes and open the round
 * screen once the profile has loaded.
 */
package com.fennofen.rondapp

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import com.fennofen.rondapp.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as MainActivity starts it, against the backend stand-in of stubs/ on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    // Effects resume on the main thread, as on a device (the test's own dispatcher is unconfined)
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * Tests and the app share this application context, so the DataStore writes made here are the
     * ones the activity reads.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val backend get() = Servidor.backend

    @Before
    fun sinSesion() {
        // Touching the object runs its init once, which sets rondapp.baseUrl before any activity
        // or API client is created.
        Servidor.backend // starts the stand-in and points the app at it
        // Clearing the tokens makes MainActivity choose Login as its start destination.
        runBlocking { DataStoreManager(context).clearTokens() }
        SessionManager.sessionExpired = false
    }

    fun abrir(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    // Runs the main looper between checks, where the app's coroutines resume
    fun esperar(condicion: () -> Boolean) = compose.waitUntil(10_000) {
        // waitForIdle inside the loop lets pending main-thread work run between checks, and the
        // wait fails after 10 seconds.
        compose.waitForIdle()
        condicion()
    }

    fun esperarTexto(texto: String) = esperar { cuenta(texto) > 0 }

    // Ronda needs the signed-in user's profile, which home asks for
    fun abrirRondaDelUsuario(escenario: ActivityScenario<MainActivity>) {
        lateinit var perfilViewModel: PerfilViewModel
        // ViewModelProvider on the activity with the default key returns the same PerfilViewModel
        // instance that MainActivity creates with the activity as owner.
        escenario.onActivity { perfilViewModel = ViewModelProvider(it)[PerfilViewModel::class.java] }
        // Waits for the profile Home requested before tapping the Ronda item.
        esperar { perfilViewModel.perfil.value != null }
        compose.onNodeWithContentDescription("Ronda", useUnmergedTree = true).performClick()
    }

    /**
     * Matching is by substring, so "Pendiente" counts every pending row, and each text node counts
     * once.
     */
    fun cuenta(texto: String) = compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().size

    /**
     * The defaults are the guardia1 account, and the form must be showing before anything is
     * typed.
     */
    fun iniciarSesion(usuario: String = "guardia1", clave: String = "ronda123") {
        esperarTexto("Iniciar sesión")
        compose.onNodeWithText("Usuario").performTextInput(usuario)
        compose.onNodeWithText("Contraseña").performTextInput(clave)
        compose.onNodeWithText("Ingresar").performClick()
    }

    object Servidor {
        val backend = Backend()

        init {
            // Port 0 lets start pick a free port, and the base URL is built from the port it
            // returns.
            System.setProperty("rondapp.baseUrl", "http://127.0.0.1:${backend.start(0)}/")
        }
    }
}
