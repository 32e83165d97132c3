/*
 * Drives the round screen for guardia1 at installation 1 with a preset GPS fix and a simulated QR
 * scanner. abrirRonda optionally grants location permission, sets the last known GPS location,
 * signs in, waits for the profile and opens the round. escanear taps the button, checks that the
 * scanner activity was started and feeds back a result intent carrying the code. The tests cover
 * marking, foreign codes, reset, the missing-permission path, and the server's acceptance and
 * rejection of a finished round.
 */
package com.fennofen.rondapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RondaTest : AppTestBase() {

    private fun abrirRonda(conPermiso: Boolean): ActivityScenario<MainActivity> {
        // Permission must be granted before the activity starts, because the round screen checks
        // it on entry.
        if (conPermiso) shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val posicion = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.4488978
            longitude = -70.6692659
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The location is set before launch so that the fix is already available when the first
        // scan is processed.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, posicion)
        val escenario = abrir()
        iniciarSesion()
        esperarTexto("Nombre: Juan Pérez")
        abrirRondaDelUsuario(escenario)
        esperarTexto("Portón Principal")
        return escenario
    }

    // The scanner's result, delivered as its activity returns it
    private fun escanear(escenario: ActivityScenario<MainActivity>, qr: String) {
        compose.onNodeWithText("Escanear QR").performClick()
        escenario.onActivity {
            // Takes the intent that ScanContract launched, so the result comes back through the
            // same launcher registration.
            val iniciada = shadowOf(it).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, iniciada.intent.component?.className)
            // RESULT_OK with Intents.Scan.RESULT is how the scanner reports a decoded code, and
            // ScanContract turns it into contents.
            shadowOf(it).receiveResult(iniciada.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        }
        compose.waitForIdle()
    }

    @Test
    fun escaneoConPermisoMarcaHoraYPosicionTruncadaYUnQrAjenoNoCambiaNada() {
        val escenario = abrirRonda(conPermiso = true)
        assertEquals(3, cuenta("Pendiente"))
        escanear(escenario, "BC-P2")
        // Coordinates are truncated to six decimals, not rounded: -33.4488978 shows as -33.448897
        // and -70.6692659 as -70.669265.
        esperarTexto("(-33.448897, -70.669265)")
        assertEquals(2, cuenta("Pendiente"))
        compose.onNodeWithText("Escaneado ", substring = true).assertExists()

        // EN-P1 is not among this installation's checkpoints, so the pending count stays at two.
        escanear(escenario, "EN-P1")
        assertEquals(2, cuenta("Pendiente"))

        compose.onNodeWithText("Reiniciar ronda").performClick()
        assertEquals(3, cuenta("Pendiente"))
    }

    @Test
    fun sinPermisoLoPideYNoMarcaNada() {
        val escenario = abrirRonda(conPermiso = false)
        escenario.onActivity {
            assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        }
        escanear(escenario, "BC-P1")
        // Without the permission, the scan leaves all three points pending.
        assertEquals(3, cuenta("Pendiente"))
    }

    @Test
    fun rondaCompletaMuestraElDialogoYSeEnviaAlBackend() {
        val escenario = abrirRonda(conPermiso = true)
        // This is the index of the next stored round, because the shared backend keeps rounds
        // posted by earlier tests.
        val antes = backend.rondas.size
        listOf("BC-P1", "BC-P2", "BC-P3").forEach { escanear(escenario, it) }
        esperarTexto("Ronda completada")
        compose.onNodeWithText("Finalizar ronda").performClick()
        esperarTexto("Ronda guardada")

        val ronda = backend.rondas[antes]
        assertEquals(1, ronda.get("instalacion").asInt)
        // Dates are compared as strings formatted in the default locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()), ronda.get("fecha").asString)
        assertTrue(ronda.get("hora_inicio").asString <= ronda.get("hora_fin").asString)
        val escaneos = ronda.getAsJsonArray("escaneos").map { it.asJsonObject }
        assertEquals(listOf("BC-P1", "BC-P2", "BC-P3"), escaneos.map { it.get("codigo_qr").asString })
        // A delta of 0.0 means the sent value must equal the truncated figure exactly.
        assertEquals(-33.448897, escaneos[0].get("latitud").asDouble, 0.0)
        assertEquals(-70.669265, escaneos[0].get("longitud").asDouble, 0.0)

        compose.onNodeWithText("OK").performClick()
        assertEquals(0, cuenta("Ronda guardada"))
    }

    @Test
    fun elRechazoDelBackendMuestraSuMensaje() {
        val escenario = abrirRonda(conPermiso = true)
        // The backend retires a checkpoint while the guard is on the round
        val checkpoints = backend.datos.instalaciones.first { it.id == 1 }.checkpoints
        val retirado = checkpoints.removeAt(2)
        try {
            listOf("BC-P1", "BC-P2", "BC-P3").forEach { escanear(escenario, it) }
            esperarTexto("Ronda completada")
            compose.onNodeWithText("Finalizar ronda").performClick()
            esperarTexto("El código QR BC-P3 no pertenece a la instalación")
            compose.onNodeWithText("Error al guardar la ronda").assertExists()
        } finally {
            // The backend is shared for the whole run, so the checkpoint is put back even if an
            // assertion fails.
            checkpoints.add(retirado)
        }
    }
}
