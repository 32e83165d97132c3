/*
 * Runs a guard's round for one installation. It loads that installation's checkpoints into
 * RondaViewModel, lets the guard scan QR codes with the ZXing scanner, and lists each checkpoint
 * as pending or scanned. All state lives in the view model's StateFlows, which this screen
 * collects, and the screen only forwards user actions. When the view model reports every point
 * scanned, a dialog offers to send the completed scans, and a second dialog shows the send result
 * taken from estadoRonda. Location permission is requested on entry, because without it no point
 * is marked.
 */
package com.fennofen.rondapp.ui.ronda

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.fennofen.rondapp.data.network.EscaneoQR
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import com.fennofen.rondapp.presentation.viewmodel.RondaViewModel
import com.fennofen.rondapp.ui.components.BottomNavBar
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun RondaScreen(
    navController: NavHostController,
    rondaViewModel: RondaViewModel,
    perfilViewModel: PerfilViewModel,
    idInstalacion: Int
) {
    val context = LocalContext.current
    // The order and contents of this list decide both the rows shown and the scans sent when the
    // round is finished.
    val checkpoints by rondaViewModel.checkpoints.collectAsState()
    val rondaCompletada by rondaViewModel.rondaCompletada.collectAsState()
    val cargandoUbicacion by rondaViewModel.cargandoUbicacion.collectAsState()
    val cargandoGuardado by rondaViewModel.cargandoGuardado.collectAsState()
    // Null while there is no send result to show; otherwise a Result whose success or exception
    // picks the dialog text.
    val estadoRonda by rondaViewModel.estadoRonda.collectAsState()

    // The callback is empty, so the screen does not react to the user's answer to the permission
    // prompt.
    val permisoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // El texto leído por el escáner marca su checkpoint
    val escanerLauncher = rememberLauncherForActivityResult(ScanContract()) { resultado ->
        resultado.contents?.let { rondaViewModel.marcarCheckpointPorQR(it, context) }
    }

    // Keyed on the installation id, so the round restarts and reloads only when a different
    // installation is opened, not on every recomposition; iniciarRonda runs before the checkpoints
    // are requested.
    LaunchedEffect(idInstalacion) {
        rondaViewModel.iniciarRonda()
        rondaViewModel.cargarCheckpointsDesdeInstalacion(idInstalacion)
        // Sin permiso de ubicación no se marca ningún punto: se pide al entrar
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission is requested only when it is not yet granted, and nothing here waits
            // for the answer.
            permisoLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    Scaffold(
        bottomBar = { BottomNavBar(navController, perfilViewModel) },
        containerColor = Color.White
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(colors = listOf(Color.White, Color(0xFFECEFF1))))
                .padding(innerPadding)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Ronda de vigilancia",
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                color = Color.Black,
                modifier = Modifier.padding(vertical = 12.dp)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every scan goes through escanerLauncher, whose callback forwards the decoded
                // text.
                Button(
                    onClick = { escanerLauncher.launch(ScanOptions().setPrompt("Escanea el QR del punto")) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White)
                ) {
                    Text("Escanear QR")
                }
                // The reset is handed to the view model, and the list updates through the
                // collected checkpoints flow.
                TextButton(onClick = { rondaViewModel.reiniciarRonda() }) {
                    Text("Reiniciar ronda", color = Color.Black)
                }
            }
            // One spinner covers both the location lookup for a scan and the upload of a finished
            // round.
            if (cargandoUbicacion || cargandoGuardado) {
                CircularProgressIndicator(color = Color.Black, modifier = Modifier.padding(8.dp))
            }
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Completed rows get a tinted background and show the scan time and the
                // coordinates as the view model stored them.
                items(checkpoints) { checkpoint ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (checkpoint.completado) Color(0xFFC8E6C9) else Color(0xFFE0E0E0),
                                RoundedCornerShape(8.dp)
                            )
                            .padding(12.dp)
                    ) {
                        Text(checkpoint.nombre, fontWeight = FontWeight.Bold, color = Color.Black)
                        Text(
                            if (checkpoint.completado) {
                                "Escaneado ${checkpoint.horaEscaneo} (${checkpoint.latitud}, ${checkpoint.longitud})"
                            } else {
                                "Pendiente"
                            },
                            color = Color.DarkGray,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }

    // Shown while the view model's completion flag is set. The confirm button, the close button
    // and an outside tap all call cerrarDialogoCompletado, but only the confirm button sends the
    // round.
    if (rondaCompletada) {
        AlertDialog(
            onDismissRequest = { rondaViewModel.cerrarDialogoCompletado() },
            confirmButton = {
                TextButton(onClick = {
                    val escaneos = checkpoints.filter { it.completado }.map {
                        EscaneoQR(it.codigoQR, it.horaEscaneo, it.latitud, it.longitud)
                    }
                    rondaViewModel.finalizarRonda(idInstalacion, escaneos)
                    rondaViewModel.cerrarDialogoCompletado()
                }) {
                    Text("Finalizar ronda", color = Color.Black)
                }
            },
            dismissButton = {
                TextButton(onClick = { rondaViewModel.cerrarDialogoCompletado() }) {
                    Text("Cerrar", color = Color.Black)
                }
            },
            title = { Text("Ronda completada", color = Color.Black) },
            text = { Text("Todos los puntos fueron escaneados.", color = Color.Black) }
        )
    }

    // Resultado del envío: éxito o el mensaje de error del servidor
    estadoRonda?.let { resultado ->
        AlertDialog(
            onDismissRequest = { rondaViewModel.limpiarEstado() },
            confirmButton = {
                TextButton(onClick = { rondaViewModel.limpiarEstado() }) {
                    // OK and an outside tap both call limpiarEstado; this dialog stays on screen
                    // as long as estadoRonda is non-null.
                    Text("OK", color = Color.Black)
                }
            },
            title = {
                Text(if (resultado.isSuccess) "Ronda guardada" else "Error al guardar la ronda", color = Color.Black)
            },
            text = {
                Text(resultado.exceptionOrNull()?.message ?: "La ronda se envió correctamente.", color = Color.Black)
            }
        )
    }
}
