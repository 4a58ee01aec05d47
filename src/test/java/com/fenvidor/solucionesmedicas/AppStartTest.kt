/*
 * Starts the app from its launcher entry and waits for the screen to settle. It then prints the
 * visible texts and the path of a screenshot, and checks that the choice between doctor and
 * patient access is shown.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app started from its launcher shows the login screen. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * The rule is empty because AppDriver.launch starts the activity; the rule only reads what is
     * on screen.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launcherOpensLogin() {
        val scenario = AppDriver.launch()
        AppDriver.settle(rule)
        val texts = AppDriver.texts(rule)
        println("Screen texts: " + texts.joinToString(" | "))
        println("Screenshot: " + AppDriver.screenshot(scenario, "login").absolutePath)
        assertTrue(texts.containsAll(listOf("Elige tu acceso", "Soy médico", "Soy paciente")))
        scenario.close()
    }
}
