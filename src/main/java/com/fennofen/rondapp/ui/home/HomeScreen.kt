/*
 * Renders the home screen: a logout button, a logo and a card with the signed-in user's name,
 * role, email and ID number. When the screen enters composition it asks a UserViewModel to load
 * the user's profile. When that profile arrives, its id is passed to PerfilViewModel.fetchPerfil,
 * whose view model is also handed to the bottom navigation bar. The card reads only the
 * UserViewModel profile and shows "Cargando..." for any field it does not have yet. Logging out
 * goes through a confirmation dialog whose "Sí" button clears the stored tokens and then navigates
 * to "login", emptying the back stack.
 */
package com.fennofen.rondapp.ui.home

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.fennofen.rondapp.R
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.presentation.viewmodel.InstalacionViewModel
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import com.fennofen.rondapp.presentation.viewmodel.RondaViewModel
import com.fennofen.rondapp.presentation.viewmodel.UserViewModel
import com.fennofen.rondapp.presentation.viewmodel.UserViewModelFactory
import com.fennofen.rondapp.ui.components.BottomNavBar
import kotlinx.coroutines.launch

@Composable
fun HomeScreen (
    navController: NavHostController,
    rondaViewModel: RondaViewModel,
    instalacionViewModel: InstalacionViewModel,
    perfilViewModel: PerfilViewModel
) {


    // The context is needed both by the UserViewModel factory and by the DataStoreManager built
    // when logout is confirmed.
    val context = LocalContext.current


    // Collecting this state makes the screen recompose whenever PerfilViewModel publishes a new
    // profile.
    val perfilA by perfilViewModel.perfil.collectAsState()

    val navItems = listOf("Home", "Ronda", "Puntos", "INFO")
    var selectedItem by remember { mutableStateOf(0) }

    // viewModel() returns the instance already held by the nearest ViewModelStoreOwner, so the
    // factory only matters the first time and recompositions keep the same UserViewModel and its
    // loaded profile.
    val userViewModel: UserViewModel = viewModel(factory = UserViewModelFactory(context))


    // This stays null until cargarPerfilUsuario publishes a profile, and every card field below
    // falls back to "Cargando..." while it is null.
    val perfil by userViewModel.perfilUsuario.collectAsState()


    // Estado para controlar el popup de cierre de sesión
    var showLogoutDialog by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so the logout coroutine is cancelled if HomeScreen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()


    // With Unit as the key, this runs once each time the screen enters composition, not on
    // recompositions, so returning to this destination loads the profile again.
    LaunchedEffect(Unit) {
        userViewModel.cargarPerfilUsuario()
    }

    // This effect restarts whenever the collected profile changes by equality. Its first run sees
    // null and only logs; once a profile is present, its id is sent to PerfilViewModel.
    LaunchedEffect(perfil) {
        Log.d("Perfil", "Perfil actual: $perfil")
        perfil?.let { perfilViewModel.fetchPerfil(it.id) }
    }

    // The gradient background is applied before both paddings, so it fills the whole area, while
    // the content is inset by the Scaffold's innerPadding (space for the bottom bar) plus 24dp at
    // each side.
    Scaffold(
        bottomBar = { BottomNavBar(navController, perfilViewModel) },
        containerColor = Color.White // Forzamos que todo el fondo sea blanco
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.White,  // blanco arriba
                            Color(0xFFECEFF1) // gris azulado casi blanco abajo
                        )
                    )
                )
                .padding(innerPadding)
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.TopStart // Asegura que el contenido se alinee al principio
        ) { // Padding general

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val roundedShape = RoundedCornerShape(8.dp)

                // buttonColors gives this TextButton a solid red container instead of its default
                // transparent one, and align(End) pushes it to the right edge of the otherwise
                // centered column.
                TextButton(
                    onClick = { showLogoutDialog = true },  // Mostrar el popup de cierre de sesión
                    modifier = Modifier.align(Alignment.End),
                    shape = roundedShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red,  // Establece el color normal
                        contentColor = Color.White
                    )
                ) {
                    Text(text = "Cerrar Sesion")

                }


                // Logo centrado arriba
                Image(
                    painter = painterResource(id = R.drawable.logo_inout),
                    contentDescription = "Logo",
                    modifier = Modifier
                        .size(150.dp)
                        .padding(bottom = 24.dp)
                )

                // Card más abajo con fondo blanco
                Spacer(modifier = Modifier.height(8.dp))

                // Because fillMaxWidth comes first, the card spans the available width, and
                // height(350.dp) fixes it at 350dp tall whatever its content.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .height(350.dp) // Altura fija de 350.dp
                        .width(250.dp),
                    shape = RoundedCornerShape(12.dp), // Esquinas redondeadas fijas
                    color = Color.White,
                    tonalElevation = 3.dp,   // elevación tonal
                    shadowElevation = 6.dp   // sombra exterior
                ) {
                    Column(
                        modifier = Modifier
                            .padding(16.dp)
                            .fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top // Alineación hacia la parte superior
                    ) {
                        Text(
                            text = "INOUT",
                            fontWeight = FontWeight.Bold,
                            fontSize = 24.sp,
                            color = Color.Black
                        )
                        Text(
                            text = "SECURITY SOLUTIONS",
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            color = Color.Black
                        )
                        // Together with the two spacers after the divider, this leaves 8dp above
                        // the line and 12dp (4 + 8) below it.
                        Spacer(modifier = Modifier.height(8.dp)) // Espacio controlado entre texto y línea
                        HorizontalDivider(color = Color.Black.copy(alpha = 0.5f), thickness = 1.dp)
                        Spacer(modifier = Modifier.height(4.dp))
                        Spacer(modifier = Modifier.height(8.dp))
                        // The Elvis fallback shows "Nombre: Cargando..." both while perfil is null
                        // and if its name is null; the role line below works the same way.
                        Text(
                            text = "Nombre: ${perfil?.name ?: "Cargando..."}",
                            fontWeight = FontWeight.Medium,
                            fontSize = 18.sp
                        )
                        Text(
                            text = "Puesto: ${perfil?.role ?: "Cargando..."}",
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                        // The email and ID lines use let with an Elvis fallback, so each shows its
                        // value when present and "Cargando..." otherwise.
                        Spacer(modifier = Modifier.height(8.dp))



                        // Mostrar el email del usuario si está disponible
                        perfil?.email?.let { email ->
                            Text("Email: $email", fontSize = 16.sp)
                        } ?: Text("Email: Cargando...", fontSize = 16.sp)

                        // Mostrar la cédula del usuario si está disponible
                        perfil?.dni?.let { dni ->
                            Text("Cédula: $dni", fontSize = 16.sp)
                        } ?: Text("Cédula: Cargando...", fontSize = 16.sp)
                    }
                }


            }

            // Mostrar el popup de cierre de sesión si se activó el botón
            if (showLogoutDialog) {
                // Tapping outside the dialog, pressing Back or choosing "No" only resets
                // showLogoutDialog, leaving the session untouched.
                AlertDialog(
                    onDismissRequest = { showLogoutDialog = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val dataStoreManager = DataStoreManager(context)
                                scope.launch {
                                    // Tokens are cleared first, and navigation follows in the same
                                    // coroutine, so the login route is only reached after this
                                    // call returns.
                                    dataStoreManager.clearTokens() // Eliminar token
                                    // popUpTo(0) with inclusive removes every entry from the back
                                    // stack, so pressing Back on the login screen cannot return to
                                    // this screen.
                                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                                }
                            }
                        ) {
                            Text("Sí", color = Color.Black)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showLogoutDialog = false }) {
                            Text("No", color = Color.Black)
                        }
                    },
                    title = { Text("Cerrar sesión", color = Color.Black) },
                    text = { Text("¿Seguro que deseas salir?", color = Color.Black) }
                )
            }
        }
    }
}
