/*
 * Starts MainActivity in its host (Robolectric) the way a user does and checks the jobs on the
 * library screen.
 */
package com.obtano.viewer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsLibraryWithDemoProject() {
        composeRule.onNodeWithText("Mis proyectos").assertIsDisplayed()
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodesWithText("Goblin de ejemplo").fetchSemanticsNodes().isNotEmpty()
        }
        composeRule.onNodeWithText("2 planchas · 4 piezas").assertIsDisplayed()
    }
}
