/*
 * Starts the app on Home when an access token is already stored and on Login otherwise, and hosts
 * the navigation graph for Login, Home, Info and the round screen of one installation. The token
 * is read once, blocking, before setContent, so the start destination is fixed for this activity
 * instance. A LaunchedEffect keyed on SessionManager.sessionExpired sends the user back to Login.
 * Home and Ronda each get view models scoped to their own back stack entry, while every screen
 * shares one PerfilViewModel whose owner is the activity itself.
 */
package com.fennofen.rondapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.data.repository.PerfilRepository
import com.fennofen.rondapp.navigation.Screen
import com.fennofen.rondapp.presentation.viewmodel.InstalacionViewModelFactory
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import com.fennofen.rondapp.presentation.viewmodel.RondaViewModelFactory
import com.fennofen.rondapp.ui.home.HomeScreen
import com.fennofen.rondapp.ui.info.InfoScreen
import com.fennofen.rondapp.ui.login.LoginScreen
import com.fennofen.rondapp.ui.ronda.RondaScreen
import com.fennofen.rondapp.ui.theme.RondAppTheme
import com.fennofen.rondapp.utils.SessionManager
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the presence of a stored access token is checked, not whether the server still
        // accepts it.
        val conSesion = runBlocking { DataStoreManager(this@MainActivity).getAccessToken() } != null

        setContent {
            RondAppTheme {
                val navController = rememberNavController()

                // Sesión vencida (falló el refresco): volver al login sin nada detrás
                LaunchedEffect(SessionManager.sessionExpired) {
                    // The route check stops a second Login from being pushed when the flag turns
                    // true while Login is already showing.
                    if (SessionManager.sessionExpired && navController.currentDestination?.route != Screen.Login.route) {
                        navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
                    }
                }

                NavHost(
                    navController = navController,
                    startDestination = if (conSesion) Screen.Home.route else Screen.Login.route
                ) {
                    composable(Screen.Login.route) { LoginScreen(navController) }
                    composable(Screen.Home.route) {
                        // Without an explicit owner, viewModel() scopes to this destination's back
                        // stack entry, so Home's RondaViewModel is a different instance from the
                        // one the round screen receives.
                        HomeScreen(
                            navController,
                            viewModel(factory = RondaViewModelFactory(applicationContext)),
                            viewModel(factory = InstalacionViewModelFactory(applicationContext)),
                            perfilViewModel()
                        )
                    }
                    composable(Screen.Info.route) { InfoScreen(navController, perfilViewModel()) }
                    // The id argument is parsed as an Int from the route; -1 is passed on when the
                    // entry carries no arguments.
                    composable(
                        Screen.Ronda.route,
                        arguments = listOf(navArgument("id") { type = NavType.IntType })
                    ) { entry ->
                        RondaScreen(
                            navController,
                            viewModel(factory = RondaViewModelFactory(applicationContext)),
                            perfilViewModel(),
                            entry.arguments?.getInt("id") ?: -1
                        )
                    }
                }
            }
        }
    }

    // Uno para toda la actividad, creado en la primera pantalla que lo usa tras iniciar sesión
    @Composable
    private fun perfilViewModel(): PerfilViewModel = viewModel(
        viewModelStoreOwner = this,
        factory = viewModelFactory { initializer { PerfilViewModel(PerfilRepository(applicationContext)) } }
    )
}
