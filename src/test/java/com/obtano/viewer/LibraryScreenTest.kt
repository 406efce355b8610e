/*
 * The library screen driven from launch: importing through the "+" button and the system picker,
 * searching and deleting.
 */
package com.obtano.viewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtano.viewer.library.ProjectLibrary
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LibraryScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Before
    fun demoShown() = composeRule.waitForText("Goblin de ejemplo")

    private fun pick(file: File) {
        // Clicks import, takes the intent the activity started for a result, checks it is
        // OPEN_DOCUMENT, then answers it with RESULT_OK and the file's Uri as data, the way the
        // system picker would.
        composeRule.onNodeWithContentDescription("Importar proyecto").performClick()
        val activity = shadowOf(composeRule.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun importTorre() {
        pick(TestGvas.second(testFile("torre.gvas")))
        // A successful pick opens the project directly, so the dashboard heading and the project
        // name together confirm the import.
        composeRule.waitForText("Pasos de montaje")
        composeRule.onAllNodesWithText("Torre de prueba").onFirst().assertIsDisplayed()
    }

    @Test
    fun importOpensPickedProjectAndShowsErrorOfBadFile() {
        importTorre()
        composeRule.onNodeWithContentDescription("Volver a proyectos").performClick()
        // Plain text is not a ZIP, so GvasReader finds no entries and reports a missing
        // project.json, which are the title and detail asserted next.
        pick(testFile("roto.gvas").apply { writeText("esto no es un ZIP") })
        composeRule.waitForText("No se encontró project.json", substring = true)
        composeRule.onNodeWithText("no es un contenedor .gvas válido", substring = true).assertIsDisplayed()
        // The library title is still shown, so a failed import leaves the user on the library
        // screen.
        composeRule.onNodeWithText("Mis proyectos").assertIsDisplayed()
    }

    @Test
    fun searchKeepsProjectsWhoseNameOrModelMatches() {
        importTorre()
        composeRule.onNodeWithContentDescription("Volver a proyectos").performClick()
        // Replaces the text in the single editable field, then checks each project name is present
        // exactly when it is listed in shown; the name is the assertion message.
        fun search(query: String, vararg shown: String) {
            composeRule.onNode(hasSetTextAction()).performTextReplacement(query)
            listOf("Goblin de ejemplo", "Torre de prueba").forEach {
                assertEquals(it, it in shown, composeRule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
            }
        }
        // The match ignores case: the upper-case query still finds "Torre de prueba".
        search("DE PRUEBA", "Torre de prueba")
        // This query is not part of the demo's name, so it can only match the model, again
        // ignoring case.
        search("goblin_DEMO", "Goblin de ejemplo")
        // A blank query filters nothing, so both projects remain.
        search("  ", "Goblin de ejemplo", "Torre de prueba")
    }

    @Test
    fun deleteRemovesProject() {
        // The demo is the only project, so there is one delete button; afterwards the empty-state
        // text shows and the stored library is empty as well.
        composeRule.onNodeWithContentDescription("Eliminar proyecto").performClick()
        composeRule.onNodeWithText("Importa tu primer proyecto .gvas").assertIsDisplayed()
        composeRule.onNodeWithText("Goblin de ejemplo").assertDoesNotExist()
        assertTrue(ProjectLibrary(composeRule.activity).list().isEmpty())
    }
}
