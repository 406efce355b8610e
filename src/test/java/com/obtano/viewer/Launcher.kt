/*
 * The start command (see README): starts MainActivity in its host, Robolectric, with a VIEW intent
 * for the .gvas file named by -Dgvas=PATH when one is given, prints the texts on the screen and
 * writes a screenshot to target/screenshot.png (or -Dscreenshot=PATH). Not part of the plain test
 * run. With -Dupdate.server=http://127.0.0.1:PORT the update check goes to the stand-in server.
 */
package com.obtano.viewer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class Launcher {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("update.server")?.let(UpdateServerRedirect::install)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("gvas")?.takeIf { it.isNotBlank() }?.let { path ->
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.fromFile(File(path).absoluteFile)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(20) { Thread.sleep(100); composeRule.waitForIdle() }
            composeRule.screenTexts().forEach { println("TEXT: $it") }
            scenario.onActivity { activity ->
                val window = activity.window
                val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                val out = File(System.getProperty("screenshot") ?: "target/screenshot.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
            }
        }
    }
}
