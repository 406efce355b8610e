/*
 * Drives the project tools from launch through the UI: the dashboard's PDF export (through the
 * PdfDocument shadow in stubs/host), the assembly viewer and the 3D viewer of the demo project, and
 * projects imported with the "+" picker for the error cases.
 */
package com.obtano.viewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtano.viewer.library.ProjectLibrary
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Files for the pickers live in the TemporaryFolder. Robolectric's shadows capture each activity
 * started for a result and feed it the chosen file, so no real picker is shown.
 */
@RunWith(AndroidJUnit4::class)
class ProjectToolsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Unlike waitForText, this matches substrings and allows 20 s, so the tests can wait on
     * partial texts such as "75% · ".
     */
    private fun waitFor(text: String) = composeRule.waitUntil(20_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()

    /**
     * The dashboard's buttons are scrolled into view before the click, as they may sit below the
     * visible part.
     */
    private fun clickOnDashboard(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /** Answers the document picker the last click opened with [file]; returns the picker's intent. */
    private fun pick(file: File): Intent {
        val activity = composeRule.activity
        // This takes the last activity started for a result. So pick must follow the click that
        // opened the picker, or there is no request to answer.
        val request = shadowOf(activity).nextStartedActivityForResult
        // This returns RESULT_OK with the file's Uri to that same request, as if the user had
        // chosen the file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request.intent
    }

    private fun openDemo() {
        waitFor("Goblin de ejemplo")
        composeRule.onNodeWithText("Goblin de ejemplo").performClick()
        waitFor("EXPORTAR PDF")
    }

    /** Imports a copy of the demo changed by [edit] through the "+" picker; its dashboard opens. */
    private fun importVariant(edit: (JSONObject) -> Unit) {
        composeRule.onNodeWithContentDescription("Importar proyecto").performClick()
        // createTempFile gives each import its own name, so several imports in one test do not
        // overwrite each other.
        pick(TestGvas.variant(File.createTempFile("variant", ".gvas", temp.root), edit))
        waitFor("EXPORTAR PDF")
    }

    /**
     * The file exists empty before the export. The app writes into it through the Uri it is handed
     * by pick.
     */
    private fun exportPdf(): File = temp.newFile("planchas.pdf").also { pdf ->
        clickOnDashboard("EXPORTAR PDF")
        // The export must open a create-document picker, not an open-document one.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(pdf).action)
    }

    @Test
    fun pdfExportWritesOnePagePerSheet() {
        openDemo()
        val pdf = exportPdf()
        waitFor("PDF exportado: 2 planchas")
        // ISO-8859-1 maps each byte to exactly one char, so the PDF's binary parts cannot break
        // the text search.
        val text = pdf.readBytes().toString(Charsets.ISO_8859_1)
        assertEquals("%PDF", text.take(4))
        // The lookahead skips "/Type /Pages", the page tree, and \b skips longer names. Only page
        // objects are counted, one per sheet, so the demo gives 2.
        assertEquals(2, Regex("/Type /Page\\b(?!s)").findAll(text).count())
    }

    @Test
    fun pdfExportWithoutSheetsShowsError() {
        // With sheet_plan_count set to 0, the export reports that there is nothing to export.
        importVariant { it.getJSONObject("slicing").put("sheet_plan_count", 0) }
        exportPdf()
        waitFor("No hay planchas para exportar")
    }

    @Test
    fun assemblyStepsThroughAndResumes() {
        openDemo()
        clickOnDashboard("MONTAJE")
        waitFor("Paso 1 / 4")
        listOf("Paso 1/4", "Uniones: c1, c2", "Coloca la base sobre una superficie plana.", "75% · ").forEach(::waitFor)
        click("100%")
        waitFor("100% · ")
        click("0%")
        waitFor("0% · 0.0 cm")
        // The first slider found is moved to 40, and its label follows with "40% · ".
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        waitFor("40% · ")
        click("SIGUIENTE")
        listOf("Paso 2 / 4", "Soporte: A1", "Uniones: c1, c3", "75% · ").forEach(::waitFor)
        click("ANTERIOR")
        waitFor("Paso 1 / 4")
        // The second slider picks the step. Value 2 shows "Paso 3 / 4", so it counts steps from 0,
        // matching the lastAssemblyStep of 2 saved below.
        sliders()[1].performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        listOf("Paso 3 / 4", "Soporte: A1, A2", "Uniones: c2, c3, c4").forEach(::waitFor)
        // single() also checks that the test left exactly one project in the library.
        val saved = ProjectLibrary(composeRule.activity).list().single()
        assertEquals("assembly" to 2, saved.lastScreen to saved.lastAssemblyStep)

        // After recreation the viewer resumes at the saved step 3.
        composeRule.activityRule.scenario.recreate()
        waitFor("Paso 3 / 4")
        click("SIGUIENTE")
        waitFor("Paso 4 / 4")
        // Step 4's piece lies on sheet 2, and this button opens the sheet plan at that sheet.
        click("VER EN PLANCHA 2")
        waitFor("Plancha 2 / 2")
    }

    /**
     * Sliders are found by their SetProgress action. Indexes 0 and 1 follow the order of the
     * semantics tree.
     */
    private fun sliders() = composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    @Test
    fun assemblyShowsWarningsAndLoadErrors() {
        // The appended object has a label and no piece_id. As the demo's fifth piece, it is
        // skipped with a warning that names piece 5.
        importVariant { json -> json.getJSONArray("pieces").put(JSONObject().put("label", "X")) }
        clickOnDashboard("MONTAJE")
        waitFor("• Se omitió la pieza 5: no tiene piece_id.")
        // Two backs return to the project list, where the "+" button for the next import is.
        composeRule.onNodeWithContentDescription("Volver").performClick()
        composeRule.onNodeWithContentDescription("Volver a proyectos").performClick()
        // Without the "viewer" section the project declares no viewer_mesh, and the assembly fails
        // to load with that message.
        importVariant { it.remove("viewer") }
        clickOnDashboard("MONTAJE")
        waitFor("Falta la malla del visor")
        waitFor("El proyecto no declara viewer_mesh.")
    }

    @Test
    fun modelViewerShowsDemoMesh() {
        openDemo()
        clickOnDashboard("VISOR 3D")
        listOf("Visor 3D", "0k tris", "Goblin de ejemplo").forEach(::waitFor)
        composeRule.onNodeWithContentDescription("Volver").performClick()
        waitFor("EXPORTAR PDF")
    }
}
