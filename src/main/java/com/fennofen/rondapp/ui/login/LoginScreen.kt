/*
 * Shows the sign-in form and exchanges the typed username and password for a token pair. Pressing
 * the button disables it, posts the credentials through the auth API in a coroutine tied to this
 * composition, stores both tokens, clears the expired-session flag and replaces Login with Home.
 * HTTP error statuses and other failures map to two different messages shown under the fields, and
 * the button is enabled again whatever the outcome.
 */
package com.fennofen.rondapp.ui.login

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.fennofen.rondapp.R
import com.fennofen.rondapp.core.network.RetrofitClient
import com.fennofen.rondapp.data.DataStoreManager
import com.fennofen.rondapp.model.LoginRequest
import com.fennofen.rondapp.navigation.Screen
import com.fennofen.rondapp.utils.SessionManager
import kotlinx.coroutines.launch
import retrofit2.HttpException

@Composable
fun LoginScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields hold exactly what was typed; empty values are sent to the server as they are.
    var usuario by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // Null hides the error line; only a failed attempt sets it.
    var error by remember { mutableStateOf<String?>(null) }
    // True while a request is in flight. It disables the button, so a second tap cannot start a
    // parallel login.
    var cargando by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(colors = listOf(Color.White, Color(0xFFECEFF1))))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_inout),
            contentDescription = "Logo",
            modifier = Modifier.size(120.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "Iniciar sesión", fontWeight = FontWeight.Bold, fontSize = 24.sp, color = Color.Black)
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedTextField(
            value = usuario,
            onValueChange = { usuario = it },
            label = { Text("Usuario") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = clave,
            onValueChange = { clave = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = Color.Red, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = {
                cargando = true
                scope.launch {
                    try {
                        // A non-2xx reply to the login call arrives as the HttpException caught
                        // below, not as a returned value.
                        val tokens = RetrofitClient.provideAuthApiService(context)
                            .login(LoginRequest(usuario, clave))
                        // Tokens are saved before navigating so that Home's first requests can
                        // find the access token.
                        DataStoreManager(context).saveTokens(tokens.access, tokens.refresh)
                        // The flag is cleared before navigating so that MainActivity's
                        // expired-session effect does not send the user straight back here.
                        SessionManager.sessionExpired = false
                        navController.navigate(Screen.Home.route) {
                            // Removing Login from the back stack means Back on Home leaves the app
                            // instead of returning to the form.
                            popUpTo(Screen.Login.route) { inclusive = true }
                        }
                    } catch (e: HttpException) {
                        // Any HTTP error status, whatever its code, shows this message.
                        error = "Usuario o contraseña incorrectos"
                    } catch (e: Exception) {
                        Log.e("Login", "Error al iniciar sesión", e)
                        // Reached by failures that have no HTTP response, such as a network or
                        // parsing error.
                        error = "No se pudo conectar con el servidor"
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button never
                        // stays disabled.
                        cargando = false
                    }
                }
            },
            enabled = !cargando,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Ingresar")
        }
    }
}
