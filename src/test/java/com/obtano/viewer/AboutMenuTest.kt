/*
 * The "Más opciones" menu on the library screen: the about dialog, the two links and the update
 * dialog that starts the manual check.
 */
package com.obtano.viewer

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtano.viewer.ui.GOBLIN_FACEBOOK_URL
import com.obtano.viewer.ui.GOBLIN_WEBSITE_URL
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AboutMenuTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the overflow menu by its content description, then clicks the entry by its visible
     * text; each call expects the menu to be closed when it starts.
     */
    private fun menu(item: String) {
        composeRule.onNodeWithContentDescription("Más opciones").performClick()
        composeRule.onNodeWithText(item).performClick()
    }

    /**
     * Takes the next activity start recorded on the shadow application, which also removes it from
     * the queue, and compares action and data as one pair so that a failure shows both.
     */
    private fun assertOpened(url: String) {
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, started.action to started.dataString)
    }

    @Test
    fun menuLinksAndAboutDialog() {
        menu("Sitio web")
        assertOpened(GOBLIN_WEBSITE_URL)
        menu("Facebook")
        assertOpened(GOBLIN_FACEBOOK_URL)
        menu("Acerca de")
        composeRule.onNodeWithText("Acerca de").assertIsDisplayed()
        // The menu closed when its item was clicked, so the only node with this text is the
        // dialog's own link, which must start the same VIEW intent as the menu item.
        composeRule.onNodeWithText("Sitio web").performClick()
        assertOpened(GOBLIN_WEBSITE_URL)
        composeRule.onNodeWithText("Facebook").performClick()
        assertOpened(GOBLIN_FACEBOOK_URL)
        composeRule.onNodeWithText("Cerrar").performClick()
        // After "Cerrar" no node with this text remains, which shows that the dialog and the menu
        // are both closed.
        composeRule.onNodeWithText("Acerca de").assertDoesNotExist()
    }

    @Test
    fun updatesDialogStartsManualCheck() {
        // A server that never answers keeps the check running while the dialog is looked at.
        ServerSocket(0).use { silent ->
            UpdateServerRedirect.install("http://127.0.0.1:${silent.localPort}")
            // The check now targets the socket's port; use closes that socket when the block ends,
            // after the assertion.
            menu("Actualizaciones")
            composeRule.onNodeWithText("Buscar ahora").performClick()
            // This text can only be shown while the request still waits on the silent socket, so
            // the test sees the running state and not a result.
            composeRule.onNodeWithText("Buscando actualizaciones").assertIsDisplayed()
        }
    }
}
