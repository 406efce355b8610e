/*
 * The update check through the UI against the stand-in update server (stubs/host/updateserver):
 * the manual check from the about menu ("Más opciones", "Actualizaciones", "Buscar ahora") and
 * the automatic prompt at launch.
 */
package com.obtano.viewer

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import updateserver.UpdateServer

/**
 * Each test drives the app against the local UpdateServer and inspects the shared preferences and
 * the intents the app starts.
 */
@RunWith(AndroidJUnit4::class)
class UpdateCheckTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This preferences file holds the time of the last automatic check, in milliseconds.
     */
    private val prefs = app.getSharedPreferences("goblin_viewer_updates", Context.MODE_PRIVATE)
    private val lastCheck = "last_auto_check_ms"
    /**
     * Only https links under this prefix are opened as given. Any other link opens this page.
     */
    private val official = "https://studio-app.example/descargar/viewer/"

    // Set up before the activity starts: a check made just now, so the launch makes none.
    private val server = UpdateServer().also {
        // The server and the fresh timestamp are set as fields, so both are in place before the
        // rule launches the activity. commit() writes the timestamp before the launch reads it.
        UpdateServerRedirect.install(it.base)
        prefs.edit().putLong(lastCheck, System.currentTimeMillis()).commit()
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServer() = server.stop()

    /**
     * These tests treat version code 56 as the installed version and 57 as newer.
     */
    private fun manifest(code: Int, version: String = "0.9.5", url: String = official + "0.9.5.apk") =
        """{"versionCode":$code,"version":"$version","title":"Goblin nuevo","notes":"Notas de prueba","downloadUrl":"$url"}"""

    private fun await(text: String) = composeRule.waitUntil(15_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** A manual check; the answer is held until the progress dialog has been seen, then [answer] runs. */
    private fun checkNow(answer: () -> Unit = { server.gate?.countDown() }) {
        // Each check gets a new latch. The server holds its answer until the latch is counted
        // down, so the progress dialog is sure to be on screen for the assertion below.
        server.gate = CountDownLatch(1)
        composeRule.onNodeWithContentDescription("Más opciones").performClick()
        composeRule.onNodeWithText("Actualizaciones").performClick()
        composeRule.onNodeWithText("Buscar ahora").performClick()
        composeRule.onNodeWithText("Buscando actualizaciones").assertIsDisplayed()
        // By default the answer releases the latch. A caller may pass something else, such as
        // stopping the server.
        answer()
    }

    @Test
    fun manualCheckShowsUpdateAndOpensOnlyOfficialHttpsLinks() {
        // Each pair maps a manifest link to the link that should open. Plain http and a foreign
        // host both fall back to the prefix page.
        listOf(
            official + "0.9.5.apk" to official + "0.9.5.apk",
            "http://studio-app.example/x.apk" to official,
            "https://elsewhere.example/x.apk" to official,
        ).forEach { (url, opened) ->
            server.manifest = manifest(57, url = url)
            checkNow()
            await("Goblin nuevo")
            composeRule.onNodeWithText("Goblin Viewer 0.9.5").assertIsDisplayed()
            composeRule.onNodeWithText("Notas de prueba").assertIsDisplayed()
            composeRule.onNodeWithText("Actualizar").performClick()
            composeRule.waitForIdle()
            // The update is opened through an ACTION_VIEW intent started on the application.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(opened, intent.dataString)
        }
    }

    @Test
    fun manualCheckShowsCurrentVersion() {
        server.manifest = manifest(56, version = "0.9.4")
        checkNow()
        await("Versión actualizada")
        // With code 56, the installed and the published versions are both 0.9.4.
        composeRule.onNodeWithText("Tienes la versión 0.9.4. La última versión publicada es 0.9.4.").assertIsDisplayed()
    }

    @Test
    fun manualCheckShowsErrorForBadStatusInvalidManifestAndNoAnswer() {
        fun error(message: String?) {
            await("No se pudo comprobar")
            message?.let { composeRule.onNodeWithText(it).assertIsDisplayed() }
            composeRule.onNodeWithText("Cerrar").performClick()
        }
        server.manifest = manifest(57)
        // A 500 status fails the check even with a valid manifest.
        server.status = 500
        checkNow()
        error("El servidor respondió HTTP 500.")
        server.status = 200
        // A versionCode of 0 is refused as invalid.
        server.manifest = manifest(0)
        checkNow()
        error("La ficha de actualización no contiene un versionCode válido.")
        // Stopping the server instead of releasing the latch leaves the check without an answer.
        // Only the error title is checked.
        checkNow { server.stop() }
        error(null)
    }

    @Test
    fun autoPromptChecksAtMostDailyAndShowsOnlyAnUpdate() {
        // A new activity composes the prompt afresh; then waits for its check thread, if any.
        fun relaunch(edit: () -> Unit) {
            edit()
            composeRule.activityRule.scenario.recreate()
            composeRule.waitForIdle()
            // The check runs on a thread of this name. Joining it and then waiting again lets its
            // result reach the composition before the asserts.
            Thread.getAllStackTraces().keys.filter { it.name == "GoblinViewer-UpdateCheck" }.forEach { it.join(10_000) }
            composeRule.waitForIdle()
        }
        val start = System.currentTimeMillis()
        composeRule.waitForIdle()
        // The timestamp stored just before launch kept the first launch from checking.
        assertEquals(0, server.requests.get())
        server.manifest = manifest(56, version = "0.9.4")
        // Without a timestamp the launch checks. Code 56 is not newer, so no prompt shows, yet the
        // time is still stored.
        relaunch { prefs.edit().remove(lastCheck).commit() }
        assertEquals(1, server.requests.get())
        assertTrue(prefs.getLong(lastCheck, 0) >= start)
        composeRule.onAllNodesWithText("Actualizar").assertCountEquals(0)
        server.manifest = manifest(57)
        // A timestamp 86 400 000 ms, one day, before the start makes the check due again. The
        // newer code 57 brings the prompt and the second request.
        relaunch { prefs.edit().putLong(lastCheck, start - 86_400_000L).commit() }
        await("Goblin nuevo")
        composeRule.onNodeWithText("Goblin Viewer 0.9.5").assertIsDisplayed()
        assertEquals(2, server.requests.get())
        assertTrue(prefs.getLong(lastCheck, 0) >= start)
    }
}
