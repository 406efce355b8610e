/*
 * A saved project opened from its card: the dashboard, the sheet plans with their saved position
 * and the workshop mode's window settings.
 */
package com.obtano.viewer

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtano.viewer.library.ProjectLibrary
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Each test gets its own MainActivity from the rule and starts on the project list, where the
 * bundled demo's card is waited for before it is opened.
 */
@RunWith(AndroidJUnit4::class)
class ProjectScreensTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * A ProjectLibrary is built on the activity at each call, so each assertion reads what was
     * saved by then. The result can be null, hence the safe calls where it is used.
     */
    private fun lastActive() = ProjectLibrary(composeRule.activity).lastActive()

    private fun openDemo() {
        composeRule.waitForText("Goblin de ejemplo")
        composeRule.onNodeWithText("Goblin de ejemplo").performClick()
        // "Pasos de montaje" is a dashboard label, so once it shows, every later step starts from
        // the opened dashboard.
        composeRule.waitForText("Pasos de montaje")
    }

    /** Pages to sheet [number] of the demo's two with the button that leads there. */
    private fun openSheet(number: Int) {
        // From sheet 1 only the next button leads to sheet 2, and from sheet 2 only the previous
        // one leads back. So openSheet(1) must be called while on sheet 2, and the reverse. The
        // wait on the "Plancha n / 2" counter makes sure the page change has happened.
        composeRule.onNodeWithText(if (number == 1) "← ANTERIOR" else "SIGUIENTE →").performClick()
        composeRule.waitForText("Plancha $number / 2")
    }

    @Test
    fun dashboardShowsSummaryAndGoesBack() {
        openDemo()
        val texts = composeRule.screenTexts()
        val summary = listOf(
            "Goblin de ejemplo", "Modelo", "goblin_demo.stl", "Dimensiones", "24.0 × 16.0 × 6.0 cm", "Grosor", "2.0 cm",
            "Capas", "3", "Planchas", "2", "Piezas", "4", "Pasos de montaje", "4", "PLANCHAS",
        )
        // indexOfSubList needs the whole summary as one unbroken run in this order among the
        // screen's texts. On failure the message prints every text found.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, summary) >= 0)
        // Opening the card alone is enough to record the demo as the last active project.
        assertEquals("Goblin de ejemplo", lastActive()?.projectName)
        composeRule.onNodeWithContentDescription("Volver a proyectos").performClick()
        composeRule.waitForText("Mis proyectos")
    }

    @Test
    fun sheetsPageAndResumeAtLastSheet() {
        openDemo()
        composeRule.onNodeWithText("PLANCHAS").performClick()
        // This waits for both the counter and the end of the loading text, so the exact list below
        // is not read while the sheet is still loading.
        composeRule.waitUntil(10_000) { composeRule.screenTexts().let { "Plancha 1 / 2" in it && "Cargando plancha…" !in it } }
        // This compares every text on the screen in order, so any added, missing or moved label
        // fails. The workshop label carries two leading spaces.
        assertEquals(listOf("← VOLVER", "Plancha 1 / 2", "← ANTERIOR", "SIGUIENTE →", "AJUSTAR", "  TALLER"), composeRule.screenTexts())
        openSheet(2)
        // On the last of the two sheets the next button is disabled.
        composeRule.onNodeWithText("SIGUIENTE →").assertIsNotEnabled()
        openSheet(1)
        composeRule.onNodeWithText("AJUSTAR").performClick()
        openSheet(2)
        // The saved record names the screen "sheet" and keeps sheet 2, the last one paged to.
        assertEquals("sheet" to 2, lastActive()?.let { it.lastScreen to it.lastSheet })
        // Recreating the activity builds the screens anew. Only the saved position can bring back
        // sheet 2 instead of sheet 1.
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForText("Plancha 2 / 2")
    }

    @Test
    fun workshopModeKeepsScreenOnAndExitRestores() {
        openDemo()
        composeRule.onNodeWithText("PLANCHAS").performClick()
        // The match is on a substring because the label is shown with leading spaces.
        composeRule.onNodeWithText("TALLER", substring = true).performClick()
        // Workshop mode sets the keep-screen-on flag and full brightness, and locks the
        // orientation.
        assertWindow(keepOn = true, brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, ActivityInfo.SCREEN_ORIENTATION_LOCKED)
        // The controls are hidden in workshop mode. This tap reveals the exit button.
        composeRule.onNodeWithContentDescription("Mostrar controles de Modo Taller").performClick()
        composeRule.onNodeWithText("SALIR DEL MODO TALLER", substring = true).performClick()
        composeRule.waitForText("Plancha 1 / 2")
        // Leaving restores the defaults: the flag is cleared, brightness is -1f (the value of
        // BRIGHTNESS_OVERRIDE_NONE) and the orientation is unspecified.
        assertWindow(keepOn = false, brightness = -1f, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    private fun assertWindow(keepOn: Boolean, brightness: Float, orientation: Int) {
        // The wait lets pending composition and effects finish, so the window attributes read
        // below are already updated.
        composeRule.waitForIdle()
        val activity = composeRule.activity
        assertEquals(keepOn, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(brightness, activity.window.attributes.screenBrightness)
        assertEquals(orientation, activity.requestedOrientation)
    }
}
