/*
 * Launches MainActivity once under Robolectric and prints the text of every node that carries a
 * Text semantics property. Only when robolectric.graphicsMode is NATIVE does it draw the decor
 * view into a bitmap and write it as target/screen.png. Unlike AppTestBase it clears no tokens, so
 * the first screen depends on what is already stored.
 */
package com.fennofen.rondapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The host's part for a manual run (README), not a test: starts MainActivity against the backend
 * that -Drondapp.baseUrl names, prints its first screen's texts and, under native graphics, saves it
 * as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    @Test
    fun start() {
        val escenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        // Each node's Text list is joined with commas into one printed line.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            escenario.onActivity {
                val vista = it.window.decorView
                // The bitmap matches the decor view's laid-out size; PNG is lossless, so the
                // quality argument of 100 has no effect.
                val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                vista.draw(Canvas(imagen))
                File("target/screen.png").outputStream().use { salida -> imagen.compress(Bitmap.CompressFormat.PNG, 100, salida) }
            }
        }
    }
}
