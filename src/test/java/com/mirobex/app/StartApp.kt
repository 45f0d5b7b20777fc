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

    @Test
    fun run() = withApp {
        for ((press, then) in listOf("" to "Now Playing", "PLAY" to "STOP", "STOP" to "PLAY")) {
            if (press.isNotEmpty()) compose.onNodeWithText(press).performClick()
            waitFor { compose.shows(then) && !compose.shows("Loading...") }
            println(compose.onRoot().printToString())
        }
    }
}
