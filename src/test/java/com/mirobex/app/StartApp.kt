/*
 * Runs as a Robolectric test only to print the screen's semantics tree at three points; it makes
 * no assertions, so it fails only when waitFor times out.
 */
package com.mirobex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start (README): prints the screen, then presses PLAY and STOP, printing it after each. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun printOnce(shown: String) {
        // Waiting for Loading... to vanish as well keeps the print from catching the screen before
        // its first fetch has answered.
        waitFor { compose.shows(shown) && !compose.shows("Loading...") }
        println(compose.onRoot().printToString())
    }

    @Test
    fun run() = withApp {
        printOnce("Now Playing")
        compose.onNodeWithText("PLAY").performClick()
        printOnce("STOP")
        compose.onNodeWithText("STOP").performClick()
        printOnce("PLAY")
    }
}
