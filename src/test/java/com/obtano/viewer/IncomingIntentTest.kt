/*
 * Opening a .gvas from another app: a VIEW intent at launch and a SEND intent through onNewIntent,
 * with the GV-INTENT diagnostics.
 */
package com.obtano.viewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class IncomingIntentTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val start = Intent(ApplicationProvider.getApplicationContext<Context>(), MainActivity::class.java)
    /**
     * A getter, so every read calls TestGvas.second again and builds a fresh Uri for the test
     * file.
     */
    private val torre get() = Uri.fromFile(TestGvas.second(testFile("torre.gvas")))

    /**
     * The dashboard counts as open once "Pasos de montaje" appears; onFirst is used because the
     * project name can match more than one node.
     */
    private fun assertTorreDashboard() {
        composeRule.waitForText("Pasos de montaje")
        composeRule.onAllNodesWithText("Torre de prueba").onFirst().assertIsDisplayed()
    }

    @Test
    fun viewIntentAtLaunchImportsAndOpens() {
        ActivityScenario.launch<MainActivity>(start.setAction(Intent.ACTION_VIEW).setData(torre)).use {
            assertTorreDashboard()
        }
    }

    @Test
    fun sendIntentOnNewIntentImportsAndOpens() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        // Waiting for the demo first means the SEND reaches an activity that is already running
        // and showing the library, which is the onNewIntent path.
        composeRule.waitForText("Goblin de ejemplo")
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, torre))
        assertTorreDashboard()
        val logs = ShadowLog.getLogsForTag("GV-INTENT").map { it.msg }
        // The failure message is every GV-INTENT line joined together, so a miss shows what was
        // logged.
        assertTrue(logs.joinToString("\n"), logs.any { "event=onNewIntent" in it && "action=${Intent.ACTION_SEND}" in it })
        controller.pause().stop().destroy()
        composeRule.waitForIdle() // runs what the teardown posted, so the next test's Compose starts clean
    }
}
