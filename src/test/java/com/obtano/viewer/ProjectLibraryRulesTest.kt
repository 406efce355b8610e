/*
 * The library's rules: storing and keying imports, reimports, the preview mesh, seeding the demo,
 * list, saveState and remove.
 */
package com.obtano.viewer

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtano.viewer.gvas.GvasOpenResult
import com.obtano.viewer.gvas.GvasProjectSummary
import com.obtano.viewer.gvas.GvasReader
import com.obtano.viewer.library.ProjectImportResult
import com.obtano.viewer.library.ProjectLibrary
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProjectLibraryRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val library = ProjectLibrary(context)

    /**
     * The cast to Success makes the test fail on any file that GvasReader cannot read.
     */
    private fun summaryOf(file: File) =
        (GvasReader.open(context.contentResolver, Uri.fromFile(file)) as GvasOpenResult.Success).summary

    /**
     * The summary defaults to the file's own, but a test can pass another one to pair a file with
     * a summary it does not contain.
     */
    private fun import(file: File, summary: GvasProjectSummary = summaryOf(file), markActive: Boolean = true) =
        library.importProject(context.contentResolver, Uri.fromFile(file), summary, markActive)

    private fun record(file: File, markActive: Boolean = true) = (import(file, markActive = markActive) as ProjectImportResult.Success).record

    /**
     * Writes a copy of the demo to a new temporary file with project_name replaced and, when
     * keepId is false, project_id removed.
     */
    private fun demoAs(name: String, keepId: Boolean = true) = TestGvas.variant(tmp.newFile()) {
        it.getJSONObject("metadata").put("project_name", name).apply { if (!keepId) remove("project_id") }
    }

    @Test
    fun importCopiesKeysAndKeepsState() {
        val first = record(TestGvas.demoFile)
        // The stored file is a byte-for-byte copy of the imported one.
        assertArrayEquals(TestGvas.demoFile.readBytes(), File(first.storedPath).readBytes())
        library.saveState(first.id, "assembly", sheet = 2, assemblyStep = 3)
        // The pause keeps the reimport's timestamp from equalling the first import's, so the
        // comparison below has a gap to see.
        Thread.sleep(20)
        // Other bytes, same project_id: the record is replaced, keeping when and where it was left.
        val again = record(demoAs("Renombrado"))
        assertEquals(first.id, again.id)
        assertTrue(again.lastOpenedAt > first.importedAt)
        assertEquals(first.importedAt, again.importedAt)
        assertEquals(Triple("assembly", 2, 3), Triple(again.lastScreen, again.lastSheet, again.lastAssemblyStep))
        // Only one record remains, and it carries the new name.
        assertEquals(listOf("Renombrado"), library.list().map { it.projectName })
        // Without project_id the bytes decide.
        val anonymous = demoAs("anonimo", keepId = false)
        val anonymousId = record(anonymous).id
        // The same bytes under another file name give the same id.
        assertEquals(anonymousId, record(anonymous.copyTo(File(tmp.root, "copia.gvas"))).id)
        // Different bytes without a project_id give a different id.
        assertNotEquals(anonymousId, record(demoAs("otro", keepId = false)).id)

        val tiny = tmp.newFile().apply { writeBytes(ByteArray(63)) }
        // A 63-byte file is rejected even with a valid summary, so the import checks the file
        // itself and not only the summary.
        assertTrue(import(tiny, summaryOf(TestGvas.demoFile)) is ProjectImportResult.Error)
    }

    @Test
    fun previewMeshOnlyFromSafeMembers() {
        val mesh = TestGvas.demoMembers().getValue("viewer/goblin_demo.glb")
        // The preview mesh is the viewer member extracted from the archive, byte for byte.
        assertArrayEquals(mesh, File(record(TestGvas.demoFile).previewMeshPath!!).readBytes())
        val unsafe = TestGvas.write(tmp.newFile(), linkedMapOf("../fuera.glb" to mesh) + TestGvas.demoMembers())
        // A new projectId keeps this record from replacing the demo's, and the summary points the
        // mesh at the member whose name climbs out of its folder.
        val summary = summaryOf(unsafe).copy(projectId = "fuera", viewerMeshMember = "../fuera.glb")
        assertNull((import(unsafe, summary) as ProjectImportResult.Success).record.previewMeshPath)
        // The listed record keeps the member name but also has no path, so the rule holds in the
        // stored list as well as in the import result.
        assertNull(library.list().single { it.previewMeshMember == "../fuera.glb" }.previewMeshPath)
    }

    @Test
    fun demoIsSeededOnceWithoutBecomingActive() {
        // The first call seeds the demo and reports true; the second finds it already there and
        // reports false, and seeding never marks it active.
        assertTrue(library.ensureBundledDemo())
        assertFalse(library.ensureBundledDemo())
        assertEquals(listOf("Goblin de ejemplo"), library.list().map { it.projectName })
        assertNull(library.lastActive())
    }

    @Test
    fun listSaveStateAndRemove() {
        val demo = record(TestGvas.demoFile)
        val second = record(TestGvas.second(tmp.newFile()))
        library.saveState(demo.id, "sheets", sheet = 2)
        // saveState merges fields: this call passes no sheet, yet sheet 2 from the earlier call
        // survives.
        library.saveState(demo.id, "assembly", assemblyStep = 3)
        val saved = library.list().single { it.id == demo.id }
        assertEquals(Triple("assembly", 2, 3), Triple(saved.lastScreen, saved.lastSheet, saved.lastAssemblyStep))

        File(second.storedPath).delete()
        // A record whose stored file is gone no longer appears in list.
        assertEquals(listOf(demo.id), library.list().map { it.id })
        // The demo was active: after remove, importing it unmarked leaves none active.
        library.remove(demo.id)
        assertTrue(library.list().isEmpty())
        // With markActive false the reimport does not become active, and nothing else is left to
        // be.
        record(TestGvas.demoFile, markActive = false)
        assertNull(library.lastActive())
    }
}
