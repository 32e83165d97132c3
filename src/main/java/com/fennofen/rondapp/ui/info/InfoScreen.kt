/*
 * Builds a scrollable information screen in Jetpack Compose with a logo, two titled text panels
 * and a black footer band, all inside a Scaffold whose bottom bar is BottomNavBar. InfoScreen gets
 * a UserViewModel through a factory built from the current context and asks it once to load the
 * user profile. It collects profile flows from both view models as Compose state, and it passes
 * the given PerfilViewModel on to the bottom bar. InfoCard is a stateless helper that draws each
 * title-and-body panel with fixed colours and spacing.
 */
package com.fennofen.rondapp.ui.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.fennofen.rondapp.R
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import com.fennofen.rondapp.presentation.viewmodel.UserViewModel
import com.fennofen.rondapp.presentation.viewmodel.UserViewModelFactory
import com.fennofen.rondapp.ui.components.BottomNavBar

@Composable
fun InfoScreen(navController: NavHostController, perfilViewModel: PerfilViewModel) {
    val context = LocalContext.current
    // viewModel returns the instance already stored in the nearest ViewModelStoreOwner if there is
    // one, so the factory built here only runs on the first creation, not on every recomposition.
    val userViewModel: UserViewModel = viewModel(
        factory = UserViewModelFactory(context)
    )
    // collectAsState subscribes to the flow and recomposes this function on each new emission, so
    // the value here always reflects the latest profile.
    val perfil by perfilViewModel.perfil.collectAsState()
    val userPerfil by userViewModel.perfilUsuario.collectAsState()
    val menuItems = listOf("Home", "Ronda", "Puntos", "INFO")
    val selectedItem = remember { mutableStateOf(3) }
    val scrollState = rememberScrollState()

    // A Unit key makes the load run once when the screen enters composition; recompositions do not
    // repeat it, but leaving and re-entering the screen does.
    LaunchedEffect(Unit) {
        userViewModel.cargarPerfilUsuario()
    }

    // The background is applied before the inner padding so the gradient fills the area behind the
    // bar. The scroll comes after that padding so content cannot scroll under the bar. The
    // horizontal padding comes last, so it insets the content inside the scrolling area.
    Scaffold(
        bottomBar = { BottomNavBar(navController, perfilViewModel) },
        containerColor = Color.White
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFFFFFFF),  // Blanco al inicio
                            Color(0xFFECEFF1)
                        )
                    )
                )
                .padding(innerPadding)
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            // The logo has a fixed 120dp size whatever the source drawable's dimensions, and its
            // content description is what screen readers announce.
            Image(
                painter = painterResource(id = R.drawable.logo_inout),
                contentDescription = "Logo Centinela",
                modifier = Modifier.size(120.dp)
                )
            Spacer(modifier = Modifier.height(24.dp))

            InfoCard(
                title = "¿Qué es RondApp?",
                content = "RondApp es una aplicación desarrollada por Centinela para sus clientes, " +
                        "diseñada para facilitar y digitalizar el control de rondas de vigilancia. " +
                        "A través del escaneo de códigos QR ubicados en puntos estratégicos, los " +
                        "guardias pueden registrar su recorrido en tiempo real, asegurando mayor " +
                        "eficiencia, transparencia y trazabilidad en cada turno."
            )

            Spacer(modifier = Modifier.height(16.dp))

            InfoCard(
                title = "Advertencia sobre el uso indebido",
                content = "El uso incorrecto o fraudulento de esta aplicación, como la manipulación de registros o " +
                        "el escaneo de códigos sin realizar rondas reales, constituye una falta grave que puede " +
                        "derivar en sanciones disciplinarias. RondApp ha sido desarrollada para fortalecer la " +
                        "seguridad, y su buen uso es responsabilidad de cada usuario autorizado."
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The fixed 76dp height caps the footer band, with the centred text sitting inside
            // 12dp of padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .height(76.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "© 2025 CENTINELA SpA — Todos los derechos reservados",
                    modifier = Modifier.padding(12.dp),
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * A full-width grey panel with 8dp rounded corners. The background is applied before the 16dp
 * padding, so the grey shape also covers that inner spacing around the text.
 */
@Composable
fun InfoCard(title: String, content: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFE0E0E0), RoundedCornerShape(8.dp))
            .padding(16.dp)
    ) {
        // The 8dp bottom padding separates the bold title from the body text below it.
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            text = content,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
