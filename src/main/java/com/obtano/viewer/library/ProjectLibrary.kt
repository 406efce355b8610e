/*
 * Keeps a local library of imported .gvas projects. Each import is copied into its own folder
 * under the app's files directory, and its metadata is stored as a JSON array in private shared
 * preferences, along with the id of the last active project. Every public method is synchronized
 * on the instance and works through readRecords and writeRecords, often via upsert, so each call
 * rereads the stored array and writes back a whole new one. The preview mesh named in the summary
 * or in the archive's project.json is extracted next to the project as viewer_preview.glb, and
 * list repairs missing previews lazily. The bundled demo runs through the same import path once,
 * guarded by a preference flag.
 */
package com.obtano.viewer.library

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.obtano.viewer.gvas.GvasOpenResult
import com.obtano.viewer.gvas.GvasProjectSummary
import com.obtano.viewer.gvas.GvasReader
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

// Preference key names and nullable JSON readers for the stored project library.
private const val PREFS_NAME = "goblin_viewer_library"

private const val RECORDS_KEY = "records_json"

private const val LAST_ACTIVE_KEY = "last_active_project_id"

private const val BUNDLED_DEMO_ASSET = "demo/Goblin_Viewer_Proyecto_Ejemplo.gvas"

private const val BUNDLED_DEMO_SEEDED_KEY = "bundled_demo_gv5a15_seeded"

/**
 * Returns null when the key is absent or holds JSON null, so a missing count stays unknown instead
 * of reading as optInt's default of 0.
 */
private fun JSONObject.optNullableInt(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

private fun JSONObject.optNullableDouble(name: String): Double? = if (has(name) && !isNull(name)) optDouble(name) else null

class ProjectLibrary(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Created eagerly at construction. Each project gets a subfolder named by its 24-character id,
     * while the dot-prefixed .import and .bundled folders hold transient files only.
     */
    private val projectsDir = File(appContext.filesDir, "goblin_projects").apply { mkdirs() }

    @Synchronized
    fun list(): List<LibraryProject> {
        // Records whose .gvas file no longer exists are hidden from the result, but they are
        // removed from storage only if a preview repair below triggers a rewrite.
        val records = readRecords().filter { File(it.storedPath).isFile }
        val repaired = records.map { project ->
            ensurePreviewMesh(project)
        }
        // Data class equality means a rewrite happens only when ensurePreviewMesh changed some
        // record, for example by filling in a previewMeshPath.
        if (repaired != records) {
            writeRecords(repaired)
        }
        // Most recently opened comes first; importProject, markOpened and saveState all set
        // lastOpenedAt to the current time.
        return repaired.sortedByDescending { it.lastOpenedAt }
    }

    @Synchronized
    fun lastActive(): LibraryProject? {
        // Going through list means an active id whose stored file has vanished yields null.
        val lastId = prefs.getString(PREF_LAST_ACTIVE_ID, null) ?: return null
        return list().firstOrNull { it.id == lastId }
    }

    @Synchronized
    fun importProject(
        contentResolver: ContentResolver,
        sourceUri: Uri,
        summary: GvasProjectSummary,
        markActive: Boolean = true,
    ): ProjectImportResult {
        // Any exception during copying, hashing or extraction is turned into an Error whose detail
        // is the exception message or class name.
        return try {
            val incomingDir = File(projectsDir, ".import").apply { mkdirs() }
            // The nanoTime suffix keeps concurrent or repeated temp names apart inside the .import
            // folder.
            val tempFile = File(incomingDir, "incoming_${System.nanoTime()}.gvas")
            val digest = MessageDigest.getInstance("SHA-256")
            // The stream is hashed and copied in a single pass; if the resolver returns no stream,
            // the import stops with an Error.
            contentResolver.openInputStream(sourceUri)?.use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            } ?: return ProjectImportResult.Error(
                title = "No se pudo importar el proyecto",
                detail = "Android no permitió leer el archivo seleccionado.",
            )
            // Files shorter than 64 bytes are rejected as empty, and the temp copy is removed
            // first.
            if (tempFile.length() < 64L) {
                tempFile.delete()
                return ProjectImportResult.Error(
                    title = "Proyecto vacío",
                    detail = "El archivo .gvas seleccionado no contiene datos suficientes.",
                )
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // The library id comes from the embedded project id, or from the file hash when none is set.
            val identity = summary.projectId?.trim()?.takeIf { it.isNotEmpty() } ?: sha256
            // Example: project id "abc" gives the first 24 hex chars of
            // sha256("goblin-viewer:abc"). Reimporting the same project id, or identical bytes
            // when no id is set, lands in the same folder and replaces that record.
            val projectId = sha256("goblin-viewer:$identity").take(24)
            val projectDir = File(projectsDir, projectId).apply { mkdirs() }
            val target = File(projectDir, "project.gvas")
            // The copy is written to a .new file first and only then moved onto project.gvas.
            val staging = File(projectDir, "project.gvas.new")
            if (staging.exists()) staging.delete()
            tempFile.copyTo(staging, overwrite = true)
            tempFile.delete()
            // The old target is removed before the rename; if renameTo still fails, a copy
            // followed by deleting the staging file takes its place.
            if (target.exists()) target.delete()
            if (!staging.renameTo(target)) {
                staging.copyTo(target, overwrite = true)
                staging.delete()
            }

            val now = System.currentTimeMillis()
            // The previous record is read before upsert, so importedAt and the saved screen, sheet
            // and step survive a reimport.
            val existing = readRecords().firstOrNull { it.id == projectId }
            // Returns null when the summary names no usable member or extraction fails; the record
            // then carries a null previewMeshPath.
            val meshFile = extractPreviewMesh(target, summary.viewerMeshMember, projectDir)
            val project = LibraryProject(
                id = projectId,
                projectName = summary.projectName,
                modelName = summary.modelName,
                storedPath = target.absolutePath,
                formatVersion = summary.formatVersion,
                importedAt = existing?.importedAt ?: now,
                lastOpenedAt = now,
                sheetPlanCount = summary.sheetPlanCount,
                layerCount = summary.layerCount,
                pieceCount = summary.pieceCount,
                thicknessCm = summary.thicknessCm,
                previewMeshPath = meshFile?.absolutePath,
                previewMeshMember = summary.viewerMeshMember,
                lastScreen = existing?.lastScreen ?: "dashboard",
                lastSheet = existing?.lastSheet ?: 1,
                lastAssemblyStep = existing?.lastAssemblyStep ?: 0,
            )
            upsert(project)
            // ensureBundledDemo passes false here, so seeding the demo never changes which project
            // is active.
            if (markActive) prefs.edit().putString(PREF_LAST_ACTIVE_ID, projectId).apply()
            ProjectImportResult.Success(project)
        } catch (error: Exception) {
            ProjectImportResult.Error(
                title = "No se pudo importar el proyecto",
                detail = error.message ?: error.javaClass.simpleName,
            )
        }
    }

    @Synchronized
    fun ensureBundledDemo(): Boolean {
        // The flag is set only after a successful or already-present seed, so a failed attempt is
        // retried on the next call.
        if (prefs.getBoolean(PREF_BUNDLED_DEMO_SEEDED, false)) return false
        val bundledDir = File(projectsDir, ".bundled").apply { mkdirs() }
        val tempFile = File(bundledDir, "bundled_demo.gvas")
        val imported = try {
            appContext.assets.open(BUNDLED_DEMO_ASSET).use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output, bufferSize = 128 * 1024) }
            }
            // A file Uri lets GvasReader and importProject read the asset copy through the same
            // ContentResolver path as a user-picked file.
            val uri = Uri.fromFile(tempFile)
            when (val opened = GvasReader.open(appContext.contentResolver, uri)) {
                is GvasOpenResult.Success -> {
                    // Derives the id the same way importProject does, so a demo already in the
                    // library counts as seeded without a second import.
                    val demoId = opened.summary.projectId
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { identity -> sha256("goblin-viewer:$identity").take(24) }
                    val alreadyRegistered = demoId != null && readRecords().any {
                        it.id == demoId && File(it.storedPath).isFile
                    }
                    val seeded = if (alreadyRegistered) {
                        true
                    } else {
                        val result = importProject(
                            contentResolver = appContext.contentResolver,
                            sourceUri = uri,
                            summary = opened.summary,
                            markActive = false,
                        )
                        result is ProjectImportResult.Success
                    }
                    if (seeded) prefs.edit().putBoolean(PREF_BUNDLED_DEMO_SEEDED, true).apply()
                    seeded
                }
                else -> false
            }
        } catch (error: Exception) {
            // Any failure yields false and leaves the seeded flag unset.
            false
        } finally {
            // Runs on every outcome, so the fixed-name temp copy never lingers.
            tempFile.delete()
        }
        return imported
    }

    @Synchronized
    fun markOpened(id: String): LibraryProject? {
        // An unknown id returns null and changes nothing, including the active id.
        val project = readRecords().firstOrNull { it.id == id } ?: return null
        val updated = project.copy(lastOpenedAt = System.currentTimeMillis())
        upsert(updated)
        prefs.edit().putString(PREF_LAST_ACTIVE_ID, id).apply()
        return updated
    }

    @Synchronized
    fun saveState(
        id: String,
        screen: String,
        sheet: Int? = null,
        assemblyStep: Int? = null,
    ): LibraryProject? {
        val project = readRecords().firstOrNull { it.id == id } ?: return null
        val now = System.currentTimeMillis()
        // Null sheet or step keeps the previous value, while the screen is always replaced and
        // lastOpenedAt is bumped.
        val updated = project.copy(
            lastOpenedAt = now,
            lastScreen = screen,
            lastSheet = sheet ?: project.lastSheet,
            lastAssemblyStep = assemblyStep ?: project.lastAssemblyStep,
        )
        upsert(updated)
        prefs.edit().putString(PREF_LAST_ACTIVE_ID, id).apply()
        return updated
    }

    @Synchronized
    fun remove(id: String) {
        // The project folder is deleted before the records are rewritten; the active pointer is
        // cleared only when it pointed at this id.
        val updated = readRecords().filterNot { it.id == id }
        val projectDir = File(projectsDir, id)
        projectDir.deleteRecursively()
        writeRecords(updated)
        if (prefs.getString(PREF_LAST_ACTIVE_ID, null) == id) {
            prefs.edit().remove(PREF_LAST_ACTIVE_ID).apply()
        }
    }

    /**
     * Returns the record unchanged when its preview file exists, its .gvas is missing, or no
     * member can be found. Otherwise it records the member even if extraction fails, so later
     * calls skip rereading project.json.
     */
    private fun ensurePreviewMesh(record: LibraryProject): LibraryProject {
        val existingFile = record.previewMeshPath?.let(::File)?.takeIf { it.isFile }
        if (existingFile != null) return record
        val gvas = File(record.storedPath)
        if (!gvas.isFile) return record
        val projectDir = gvas.parentFile ?: return record
        val member = record.previewMeshMember ?: readPreviewMeshMember(gvas) ?: return record
        val extracted = extractPreviewMesh(gvas, member, projectDir)
        return record.copy(previewMeshPath = extracted?.absolutePath, previewMeshMember = member)
    }

    /**
     * Treats the .gvas as a zip and returns viewer.viewer_mesh.member from project.json. Any parse
     * or I/O failure becomes null, and the inner return null exits the whole function.
     */
    private fun readPreviewMeshMember(gvasFile: File): String? = runCatching {
        ZipFile(gvasFile).use { zip ->
            val entry = zip.getEntry("project.json") ?: return null
            // ZipEntry reports -1 when the size is unknown, which is allowed through; known sizes
            // are capped at 5 MB.
            require(entry.size <= 5L * 1024 * 1024 || entry.size < 0) { "project.json demasiado grande" }
            val json = zip.getInputStream(entry).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(json)
            root.optJSONObject("viewer")
                ?.optJSONObject("viewer_mesh")
                ?.optString("member")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }
    }.getOrNull()

    /**
     * Example: "meshes\model.glb" becomes "meshes/model.glb" and is accepted, while "/x.glb" and
     * "a/../x.glb" return null before the archive is opened.
     */
    private fun extractPreviewMesh(gvasFile: File, member: String?, targetDir: File): File? {
        // Only relative archive members without parent traversal are accepted.
        val normalized = member?.replace('\\', '/')?.trim()?.takeIf {
            it.isNotEmpty() && !it.startsWith("/") && it.split('/').none { segment -> segment == ".." }
        } ?: return null
        val target = File(targetDir, "viewer_preview.glb")
        val staging = File(targetDir, "viewer_preview.glb.new")
        return runCatching {
            ZipFile(gvasFile).use { zip ->
                val entry = zip.getEntry(normalized) ?: return null
                // The declared size is checked up front, and the running count below enforces the
                // same 64 MB cap when the header size is unknown or understated.
                if (entry.isDirectory || entry.size > 64L * 1024 * 1024) return null
                zip.getInputStream(entry).use { input ->
                    staging.outputStream().use { output ->
                        val buffer = ByteArray(128 * 1024)
                        var copied = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Exceeding the cap throws, which sends control to getOrElse, where
                            // the partial staging file is deleted.
                            require(copied <= 64L * 1024 * 1024) { "viewer_mesh supera 64 MB" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Outputs shorter than 20 bytes are discarded and reported as no preview.
                if (staging.length() < 20L) {
                    staging.delete()
                    return null
                }
                // Same replace-by-rename-or-copy step as the .gvas import, so the previous preview
                // is overwritten only by a complete file.
                if (target.exists()) target.delete()
                if (!staging.renameTo(target)) {
                    staging.copyTo(target, overwrite = true)
                    staging.delete()
                }
                target
            }
        }.getOrElse {
            staging.delete()
            null
        }
    }

    private fun upsert(record: LibraryProject) {
        val updated = readRecords().toMutableList()
        val index = updated.indexOfFirst { it.id == record.id }
        // An existing id keeps its position in the stored order; a new one is appended.
        if (index >= 0) updated[index] = record else updated.add(record)
        writeRecords(updated)
    }

    private fun readRecords(): List<LibraryProject> {
        // A missing key parses as an empty array.
        val raw = prefs.getString(PREF_RECORDS, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            val out = mutableListOf<LibraryProject>()
            for (i in 0 until array.length()) {
                // Non-object entries and entries without an id or storedPath are skipped silently.
                val item = array.optJSONObject(i) ?: continue
                val storedPath = item.optString("storedPath")
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                if (storedPath.isBlank()) continue
                out += LibraryProject(
                    id = id,
                    projectName = item.optString("projectName", "Proyecto Goblin"),
                    modelName = item.optString("modelName").ifBlank { null },
                    storedPath = storedPath,
                    formatVersion = item.optInt("formatVersion", 1),
                    importedAt = item.optLong("importedAt", 0L),
                    lastOpenedAt = item.optLong("lastOpenedAt", 0L),
                    sheetPlanCount = item.optNullableInt("sheetPlanCount"),
                    layerCount = item.optNullableInt("layerCount"),
                    pieceCount = item.optNullableInt("pieceCount"),
                    thicknessCm = item.optNullableDouble("thicknessCm"),
                    previewMeshPath = item.optString("previewMeshPath").ifBlank { null }.takeIf { it != "null" },
                    previewMeshMember = item.optString("previewMeshMember").ifBlank { null }.takeIf { it != "null" },
                    lastScreen = item.optString("lastScreen", "dashboard"),
                    lastSheet = item.optInt("lastSheet", 1).coerceAtLeast(1),
                    lastAssemblyStep = item.optInt("lastAssemblyStep", 0).coerceAtLeast(0),
                )
            }
            out
        }.getOrDefault(emptyList())
    }

    private fun writeRecords(records: List<LibraryProject>) {
        val array = JSONArray()
        records.forEach { project ->
            array.put(
                JSONObject().apply {
                    put("id", project.id)
                    put("projectName", project.projectName)
                    // Nullable fields are written as JSON null so that readRecords and
                    // optNullableInt/optNullableDouble can restore them as null.
                    put("modelName", project.modelName ?: JSONObject.NULL)
                    put("storedPath", project.storedPath)
                    put("formatVersion", project.formatVersion)
                    put("importedAt", project.importedAt)
                    put("lastOpenedAt", project.lastOpenedAt)
                    put("sheetPlanCount", project.sheetPlanCount ?: JSONObject.NULL)
                    put("layerCount", project.layerCount ?: JSONObject.NULL)
                    put("pieceCount", project.pieceCount ?: JSONObject.NULL)
                    put("thicknessCm", project.thicknessCm ?: JSONObject.NULL)
                    put("previewMeshPath", project.previewMeshPath ?: JSONObject.NULL)
                    put("previewMeshMember", project.previewMeshMember ?: JSONObject.NULL)
                    put("lastScreen", project.lastScreen)
                    put("lastSheet", project.lastSheet)
                    put("lastAssemblyStep", project.lastAssemblyStep)
                },
            )
        }
        // apply() updates the in-memory preferences at once and persists in the background, so the
        // next readRecords already sees this array.
        prefs.edit().putString(PREF_RECORDS, array.toString()).apply()
    }

    /**
     * Produces a 64-character lowercase hex digest; callers take a 24-character prefix as the
     * project id.
     */
    private fun sha256(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val PREF_RECORDS = "records_json"
        const val PREF_LAST_ACTIVE_ID = "last_active_project_id"
        const val PREF_BUNDLED_DEMO_SEEDED = "bundled_demo_gv5a15_seeded"
        const val BUNDLED_DEMO_ASSET = "demo/Goblin_Viewer_Proyecto_Ejemplo.gvas"
    }
}
