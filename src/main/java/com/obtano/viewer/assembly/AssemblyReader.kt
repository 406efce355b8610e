/*
 * Loads the assembly view of a .gvas project. One pass over the ZIP stream keeps the project.json
 * text and copies the summary's viewer mesh member into the cache directory, in whatever order the
 * two entries come. project.json is then parsed with org.json into steps, pieces and slice layers,
 * and the pieces' bounding box gives the scene centre and size. Pieces without an id, unreadable
 * piece geometry and unreadable layers are skipped or left empty with a warning; an unreadable
 * archive, a project without steps or a missing viewer mesh returns AssemblyLoadResult.Error.
 */
package com.obtano.viewer.assembly

import android.content.ContentResolver
import android.net.Uri
import com.obtano.viewer.gvas.GvasProjectSummary
import com.obtano.viewer.gvas.WkbPolygonParser
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

object AssemblyReader {
    private const val PROJECT_MEMBER = "project.json"
    private const val MESH_FILE_NAME = "viewer_mesh.glb"

    fun load(
        resolver: ContentResolver,
        uri: Uri,
        summary: GvasProjectSummary,
        cacheRoot: File,
    ): AssemblyLoadResult {
        // Backslashes become forward slashes; absolute and parent-directory paths are never
        // matched, so they end as a missing mesh.
        val declaredMember = summary.viewerMeshMember
        val meshMember = declaredMember?.replace('\\', '/')?.takeIf { member ->
            !member.startsWith("/") && member.split('/').none { it == ".." }
        }
        // Example: project id "abc-1.2" gives cacheRoot/assembly/abc-1_2/viewer_mesh.glb.
        val cacheFolder = (summary.projectId ?: summary.projectName)
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .take(64)
        val meshTarget = File(cacheRoot, "assembly/$cacheFolder/$MESH_FILE_NAME")

        return try {
            var projectJson: String? = null
            var meshFile: File? = null
            val input = resolver.openInputStream(uri)
                ?: return AssemblyLoadResult.Error(
                    title = "No se pudo abrir el archivo",
                    detail = "Android no entregó acceso al proyecto.",
                )
            ZipInputStream(input.buffered()).use { zip ->
                while (projectJson == null || meshFile == null) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name.replace('\\', '/')
                    if (!entry.isDirectory && name == PROJECT_MEMBER) {
                        projectJson = String(zip.readBytes(), Charsets.UTF_8)
                    } else if (!entry.isDirectory && name == meshMember) {
                        meshTarget.parentFile?.mkdirs()
                        meshTarget.outputStream().use { output -> zip.copyTo(output) }
                        meshFile = meshTarget
                    }
                    zip.closeEntry()
                }
            }
            // A file that is not a ZIP yields no entries, so it also lands here.
            val jsonText = projectJson
                ?: return AssemblyLoadResult.Error(
                    title = "No se encontró project.json",
                    detail = "El archivo no es un contenedor .gvas válido o no incluye project.json.",
                )
            buildProject(
                root = JSONObject(jsonText),
                summary = summary,
                declaredMember = declaredMember,
                meshMember = meshMember,
                meshFile = meshFile,
            )
        } catch (exception: Exception) {
            AssemblyLoadResult.Error(
                title = "No se pudo leer el ensamblaje",
                detail = exception.message ?: exception.javaClass.simpleName,
            )
        }
    }

    private fun buildProject(
        root: JSONObject,
        summary: GvasProjectSummary,
        declaredMember: String?,
        meshMember: String?,
        meshFile: File?,
    ): AssemblyLoadResult {
        val warnings = mutableListOf<String>()

        val steps = readSteps(root.optJSONObject("assembly")?.optJSONArray("steps"))
        if (steps.isEmpty()) {
            return AssemblyLoadResult.Error(
                title = "Sin pasos de ensamblaje",
                detail = "project.json no contiene assembly.steps.",
            )
        }
        if (meshMember == null || meshFile == null) {
            return AssemblyLoadResult.Error(
                title = "Falta la malla del visor",
                detail = when {
                    declaredMember == null -> "El proyecto no declara viewer_mesh."
                    meshMember == null -> "Ruta ZIP no permitida para viewer_mesh: '$declaredMember'."
                    else -> "El proyecto declara '$meshMember', pero esa entrada no está dentro del .gvas."
                },
            )
        }

        // pieces may be a bare array or an object wrapping an items array.
        val piecesArray = when (val value = root.opt("pieces")) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("items")
            else -> null
        }
        val piecesById = readPieces(piecesArray, summary, warnings)
        val layers = readLayers(root.optJSONObject("slicing")?.optJSONArray("layers"), warnings)

        // Each piece contributes its position and, when it has geometry, its ring points at the
        // piece's z. With no pieces, min and max stay at the origin.
        val points = piecesById.values.flatMap { piece ->
            val z = piece.positionCm.z
            listOf(piece.positionCm) +
                piece.geometry?.rings.orEmpty().flatten().map { Vec3Cm(it.x, it.y, z) }
        }
        val min = Vec3Cm(
            x = points.minOfOrNull { it.x } ?: 0.0,
            y = points.minOfOrNull { it.y } ?: 0.0,
            z = points.minOfOrNull { it.z } ?: 0.0,
        )
        val max = Vec3Cm(
            x = points.maxOfOrNull { it.x } ?: 0.0,
            y = points.maxOfOrNull { it.y } ?: 0.0,
            z = points.maxOfOrNull { it.z } ?: 0.0,
        )
        val largestSideCm = maxOf(max.x - min.x, max.y - min.y, max.z - min.z)
        // Declared dimensions win over the bounding box whenever any axis is present.
        val declaredMaxCm = summary.dimensionsCm.let { listOfNotNull(it.x, it.y, it.z) }.maxOrNull()
        val maxDimensionMeters = ((declaredMaxCm ?: largestSideCm) / 100.0).toFloat().coerceAtLeast(0.01f)

        val overlayMode = if (layers.isNotEmpty() && layers.all { it.normal.isZStacked() || it.to3d != null }) {
            AssemblyOverlayMode.Z_STACKED_CONTOURS
        } else {
            AssemblyOverlayMode.METADATA_ONLY
        }

        return AssemblyLoadResult.Success(
            AssemblyProject(
                projectName = summary.projectName,
                steps = steps,
                piecesById = piecesById,
                layers = layers,
                viewerMeshFile = meshFile,
                viewerMeshMember = meshMember,
                viewerTriangleCount = summary.viewerTriangleCount,
                centerCm = Vec3Cm(
                    x = (min.x + max.x) / 2.0,
                    y = (min.y + max.y) / 2.0,
                    z = (min.z + max.z) / 2.0,
                ),
                maxDimensionMeters = maxDimensionMeters,
                overlayMode = overlayMode,
                warnings = summary.warnings + warnings,
            ),
        )
    }

    /**
     * Keeps file order; a missing "step" number falls back to the 1-based position, and a
     * non-object element is skipped.
     */
    private fun readSteps(array: JSONArray?): List<AssemblyStep> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            AssemblyStep(
                step = item.optInt("step", index + 1),
                pieceId = item.optStringOrNull("piece_id").orEmpty(),
                dependsOn = item.optStringList("depends_on"),
                connectorIds = item.optStringList("connector_ids"),
                instructions = item.optStringOrNull("instructions"),
            )
        }
    }

    /**
     * A later piece with the same piece_id replaces the earlier one.
     */
    private fun readPieces(
        array: JSONArray?,
        summary: GvasProjectSummary,
        warnings: MutableList<String>,
    ): Map<String, AssemblyPiece> {
        val piecesById = LinkedHashMap<String, AssemblyPiece>()
        if (array == null) return piecesById
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
            val pieceId = item?.optStringOrNull("piece_id")
            if (item == null || pieceId == null) {
                warnings += "Se omitió la pieza ${index + 1}: no tiene piece_id."
                continue
            }
            // Absent geometry stays null quietly; geometry that fails to parse also stays null
            // but adds a warning.
            val geometry = item.optStringOrNull("geometry")?.let { encoded ->
                runCatching { WkbPolygonParser.parseBase64(encoded) }.getOrElse { error ->
                    warnings += "La pieza '$pieceId' tiene geometría ilegible: ${error.message ?: error.javaClass.simpleName}"
                    null
                }
            }
            piecesById[pieceId] = AssemblyPiece(
                pieceId = pieceId,
                label = item.optStringOrNull("label") ?: pieceId,
                layerIndex = item.optInt("layer_index", 0),
                componentIndex = item.optInt("component_index", 0),
                tileIndex = item.optInt("tile_index", 0),
                positionCm = item.optTriple("position_cm")
                    ?.let { (x, y, z) -> Vec3Cm(x, y, z) }
                    ?: Vec3Cm(0.0, 0.0, 0.0),
                thicknessCm = item.optNullableDouble("thickness_cm") ?: summary.thicknessCm ?: 1.0,
                sliceNormal = item.optTriple("slice_normal")
                    ?.let { (x, y, z) -> SliceNormal(x, y, z) }
                    ?: SliceNormal(0.0, 0.0, 1.0),
                dependsOn = item.optStringList("depends_on"),
                connectorIds = item.optStringList("connector_ids"),
                geometry = geometry,
                pipelineKey = item.optStringOrNull("pipeline_key"),
                sheetIndex = item.optNullableInt("sheet_index"),
            )
        }
        return piecesById
    }

    /**
     * Every field but to_3d is required; any missing or malformed value, including a polygon
     * that fails to parse or a to_3d without exactly 16 numbers, skips that layer with a warning.
     */
    private fun readLayers(array: JSONArray?, warnings: MutableList<String>): List<AssemblyLayer> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { position ->
            try {
                val layer = array.getJSONObject(position)
                val polygons = layer.getJSONArray("polygons")
                val normal = layer.optTriple("normal") ?: error("normal no contiene tres números.")
                AssemblyLayer(
                    index = layer.getInt("index"),
                    zCm = layer.getDouble("z_cm"),
                    thicknessCm = layer.getDouble("thickness_cm"),
                    normal = SliceNormal(normal[0], normal[1], normal[2]),
                    polygons = List(polygons.length()) { WkbPolygonParser.parseBase64(polygons.getString(it)) },
                    to3d = if (layer.isNull("to_3d")) {
                        null
                    } else {
                        val values = layer.getJSONArray("to_3d")
                        Transform4x4Cm(List(values.length()) { values.getDouble(it) })
                    },
                )
            } catch (exception: Exception) {
                warnings += "Se omitió la capa ${position + 1}: ${exception.message ?: exception.javaClass.simpleName}"
                null
            }
        }
    }

    /**
     * Null unless the value is an array of exactly three finite numbers.
     */
    private fun JSONObject.optTriple(name: String): List<Double>? {
        val array = optJSONArray(name) ?: return null
        val values = List(array.length()) { array.optDouble(it) }
        return values.takeIf { it.size == 3 && it.all(Double::isFinite) }
    }

    /**
     * JSON null elements are dropped; numbers become their text.
     */
    private fun JSONObject.optStringList(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).mapNotNull { if (array.isNull(it)) null else array.optString(it) }
    }

    /**
     * Absent, JSON null and blank values give null; other values are trimmed.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).trim().ifBlank { null }

    private fun JSONObject.optNullableInt(name: String): Int? =
        if (isNull(name)) null else runCatching { getInt(name) }.getOrNull()

    private fun JSONObject.optNullableDouble(name: String): Double? =
        if (isNull(name)) null else optDouble(name).takeIf(Double::isFinite)
}
