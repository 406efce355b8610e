/*
 * Which file each intent makes MainActivity import, at launch and through onNewIntent, seen in the
 * library: VIEW data, SEND stream before data, SEND_MULTIPLE's first stream, else clip data; none
 * for other actions.
 */
package com.obtano.viewer

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtano.viewer.library.ProjectLibrary
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(AndroidJUnit4::class)
class IncomingIntentRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val library = ProjectLibrary(ApplicationProvider.getApplicationContext<Context>())

    private fun gvas(name: String): Uri = Uri.fromFile(TestGvas.second(File(tmp.root, "$name.gvas"), name))

    /** Each intent with the project it imports, or null when it imports none. */
    private fun cases(): List<Pair<Intent, String?>> = listOf(
        Intent(Intent.ACTION_VIEW, gvas("view")) to "view",
        Intent(Intent.ACTION_SEND).setData(gvas("send-data")).putExtra(Intent.EXTRA_STREAM, gvas("send")) to "send",
        Intent(Intent.ACTION_SEND).apply { clipData = ClipData.newRawUri("", gvas("send-clip")) } to "send-clip",
        Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(gvas("multiple"), gvas("multiple-2"))) to "multiple",
        Intent(Intent.ACTION_EDIT, gvas("edit")) to null,
    )

    private fun awaitActive(name: String) {
        repeat(300) {
            // Frames come every 15 ms of the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (library.lastActive()?.projectName == name) return
            Thread.sleep(50)
        }
        fail("'$name' no llegó a la biblioteca")
    }

    /** Waits for [imported]; for none, a VIEW of the demo follows, and once the one worker ran it the library is unchanged. */
    private fun expect(controller: ActivityController<MainActivity>, imported: String?, namesBefore: List<String>) {
        if (imported != null) return awaitActive(imported)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(TestGvas.demoFile)))
        awaitActive("Goblin de ejemplo")
        assertEquals(namesBefore, library.list().map { it.projectName }.sorted())
    }

    /** Runs what the destroyed activity queued; if dropped, Compose's dispatcher hangs in later tests. */
    private fun finish(controller: ActivityController<MainActivity>) {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun launchIntents() {
        cases().forEach { (intent, imported) ->
            val namesBefore = library.list().map { it.projectName }.sorted()
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            expect(controller, imported, namesBefore)
            finish(controller)
        }
    }

    @Test
    fun newIntents() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        cases().forEach { (intent, imported) ->
            val namesBefore = library.list().map { it.projectName }.sorted()
            controller.newIntent(intent)
            expect(controller, imported, namesBefore)
        }
        finish(controller)
    }
}
