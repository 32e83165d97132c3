/*
 * Draws a four-item bottom navigation bar whose highlighted item follows the current back-stack
 * route. One index ties together the labels in items, the prefixes in routes, and the click, icon
 * and label branches, so all of them must keep the same order. Home and INFO navigate directly.
 * The second item first reads the profile from PerfilViewModel and navigates only when one exists.
 * The third item never navigates; it opens a warning dialog whose visibility lives in local
 * remembered state.
 */
package com.fennofen.rondapp.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.fennofen.rondapp.navigation.Screen
import com.fennofen.rondapp.presentation.viewmodel.PerfilViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@Composable
fun BottomNavBar(
    navController: NavController,
    perfilViewModel: PerfilViewModel
) {
    // Display names, read by index as items[index] when building each label's text.
    val items = listOf("Home", "Ronda", "Puntos", "INFO")
    // These entries only decide which item is highlighted; the onClick branches build their own
    // routes, so changing an entry here does not change where a click goes.
    val routes = listOf(
        Screen.Home.route,
        "ronda",
        "puntos",
        Screen.Info.route
    )

    // Read as state so the bar recomposes after every navigation; before any destination exists
    // the value is null and no item is selected.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // Survives recompositions, and both the OK button and dismissing the dialog set it back to
    // false.
    var showDialog by remember { mutableStateOf(false) }

    // The dialog is composed only while the flag is true, which happens only from the third item's
    // click.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("OK")
                }
            },
            title = { Text("‚ö†Ô∏è Aviso") },
            text = { Text("No tienes acceso a los puntos, QR disponible durante tu ronda.") }
        )
    }

    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 4.dp
    ) {
        // Selection is a prefix test, so any destination route that begins with an entry, such as
        // one carrying arguments, still highlights that item.
        routes.forEachIndexed { index, route ->
            val isSelected = currentRoute?.startsWith(route) == true
            // When selection changes, the icon eases from 24 dp to 34 dp over 250 ms, or back down
            // again.
            val iconSize by animateDpAsState(
                targetValue = if (isSelected) 34.dp else 24.dp,
                animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing),
                label = "IconSize"
            )
            // The label size animates the same way, from 12f to 16f over 250 ms, and is turned
            // into sp below.
            val textSize by animateFloatAsState(
                targetValue = if (isSelected) 16f else 12f,
                animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing),
                label = "TextSize"
            )

            NavigationBarItem(
                selected = isSelected,
                onClick = {
                    when (index) {
                        0 -> navController.navigate(Screen.Home.route)
                        // first() suspends until the profile flow emits, and runBlocking makes the
                        // click wait for that value; when the profile is null the tap does nothing
                        // visible.
                        1 -> {
                            // Reads the current profile synchronously to build the round route
                            val perfil = runBlocking { perfilViewModel.perfil.first() }
                            if (perfil != null) {
                                navController.navigate(Screen.Ronda.createRoute(perfil.instalacion, "***"))
                            }
                        }
                        // This item only raises the dialog, so it is highlighted only when a route
                        // starting with its prefix is reached some other way.
                        2 -> showDialog = true
                        3 -> navController.navigate(Screen.Info.route)
                    }
                },
                icon = {
                    when (index) {
                        0 -> Icon(Icons.Default.Home, contentDescription = "Home", modifier = Modifier.size(iconSize)) // iconos negros
                        1 -> Icon(Icons.Default.NotificationsNone, contentDescription = "Ronda", modifier = Modifier.size(iconSize)) // iconos negros
                        2 -> Icon(Icons.Default.Search, contentDescription = "Puntos", modifier = Modifier.size(iconSize)) // iconos negros
                        3 -> Icon(Icons.Default.Info, contentDescription = "INFO", modifier = Modifier.size(iconSize)) // iconos negros
                    }
                },
                label = {
                    Text(
                        text = when (index) {
                            // The else branch is required because the when is used as a value; for
                            // any index past 3 it shows the bare name without a prefix.
                            0 -> "üè† ${items[index]}"
                            1 -> "üíÇ ‚Äç${items[index]}"
                            2 -> "üìç ${items[index]}"
                            3 -> "üö® ${items[index]}"
                            else -> items[index]
                        },
                        fontSize = textSize.sp,
                        color = Color.Black // texto negro
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.Black,
                    unselectedIconColor = Color.Black,
                    selectedTextColor = Color.Black,
                    unselectedTextColor = Color.Black,
                    indicatorColor = Color.Transparent
                ),
                modifier = Modifier.weight(1f)
            )
        }
    }
}
