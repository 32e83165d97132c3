/*
 * Fixed set of navigation routes, where Ronda's pattern holds id and nombre placeholders.
 */
package com.fennofen.rondapp.navigation

sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Home : Screen("home")
    object Info : Screen("info") // Ruta para la vista de Información
    object Ronda : Screen("ronda/{id}/{nombre}") {
        /**
         * For example, 5 and "Norte" give "ronda/5/Norte".
         */
        fun createRoute(id: Int, nombre: String) = "ronda/$id/$nombre"
    }
}
