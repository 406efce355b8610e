/*
 * Opens a project document through the content resolver and streams it as a ZIP archive, entry by
 * entry, until it finds the pipeline JSON member. It then parses that member with a streaming JSON
 * reader and builds the one sheet plan that was requested. Control passes down from read to
 * readEntries, readPipeline, readPipelineObject, readPlans or readPieceLabels, readPlan and
 * readPlanPiece. At each level a null means keep scanning and a result means stop. Piece labels go
 * into a shared map while "pieces" is walked, so they reach plan pieces only when "pieces" comes
 * before "plans" in the pipeline object. Every failure, including exceptions thrown deep in
 * parsing, comes back as SheetPlanResult.Error.
 */
package com.obtano.viewer.gvas

import android.content.ContentResolver
import android.net.Uri
import android.util.JsonReader
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream

object SheetPlanReader {
    /**
     * Caps how many ZIP entries are scanned, counting directories and skipped entries as well as
     * files.
     */
    private const val MAX_ENTRIES = 20_000
    /**
     * Member path used when the summary names no pipeline member.
     */
    private const val DEFAULT_PIPELINE = "pipeline/slice_pipeline.json"

    fun read(
        contentResolver: ContentResolver,
        uri: Uri,
        summary: GvasProjectSummary,
        requestedPlanIndex: Int,
    ): SheetPlanResult {
        // Plan indices are 1-based, so zero or a negative index is rejected before the archive is
        // opened.
        if (requestedPlanIndex < 1) {
            return SheetPlanResult.Error(
                title = "Plancha inválida",
                detail = "El índice de plancha debe comenzar en 1.",
            )
        }
        val pipelineMember = summary.pipelineMember ?: DEFAULT_PIPELINE
        // Both sheet dimensions must be declared, and the first missing one decides the message;
        // in that case the file is never opened.
        val declaredWidth = summary.sheetWidthCm
            ?: return SheetPlanResult.Error(
                title = "Faltan dimensiones de plancha",
                detail = "El proyecto no declara sheet_width_cm.",
            )
        val declaredHeight = summary.sheetHeightCm
            ?: return SheetPlanResult.Error(
                title = "Faltan dimensiones de plancha",
                detail = "El proyecto no declara sheet_height_cm.",
            )

        return try {
            // A null stream from openInputStream maps to the "could not open" error, and the use
            // blocks close the ZIP and input streams on every return path.
            contentResolver.openInputStream(uri)?.use { input ->
                ZipInputStream(input.buffered()).use { zip ->
                    readEntries(
                        zip = zip,
                        pipelineMember = pipelineMember,
                        requestedPlanIndex = requestedPlanIndex,
                        sheetWidthCm = declaredWidth,
                        sheetHeightCm = declaredHeight,
                    )
                }
            } ?: SheetPlanResult.Error(
                title = "No se pudo abrir el archivo",
                detail = "Android no entregó acceso al proyecto.",
            )
        } catch (exception: Exception) {
            // Catches everything thrown below, such as malformed JSON or the require checks in
            // readPlanPiece and WkbPolygonParser, and uses the exception message, or else the
            // class name, as the detail.
            SheetPlanResult.Error(
                title = "No se pudo leer la plancha",
                detail = exception.message ?: exception.javaClass.simpleName,
            )
        }
    }

    private fun readEntries(
        zip: ZipInputStream,
        pipelineMember: String,
        requestedPlanIndex: Int,
        sheetWidthCm: Double,
        sheetHeightCm: Double,
    ): SheetPlanResult {
        var entryCount = 0
        while (true) {
            // Reaching the end of the archive without a match means the declared member is absent.
            val entry = zip.nextEntry
                ?: return SheetPlanResult.Error(
                    title = "No se encontraron las planchas",
                    detail = "El proyecto declara '$pipelineMember', pero esa entrada no está dentro del .gvas.",
                )
            entryCount += 1
            // The count is checked after it is incremented, so the first 20,000 entries are
            // examined and entry 20,001 triggers the error.
            if (entryCount > MAX_ENTRIES) {
                return SheetPlanResult.Error(
                    title = "Archivo demasiado complejo",
                    detail = "Demasiadas entradas ZIP.",
                )
            }
            // Backslashes become forward slashes, so both the path check and the member comparison
            // see one separator; for example "pipeline\slice_pipeline.json" matches the default
            // member.
            val name = entry.name.replace('\\', '/')
            // Reject absolute paths and parent-directory segments in the archive.
            if (name.startsWith("/") || name.split('/').any { it == ".." }) {
                return SheetPlanResult.Error(
                    title = "Contenedor GVAS inseguro",
                    detail = "Ruta ZIP no permitida.",
                )
            }
            // Only the first matching file entry is parsed, and the ZIP stream, positioned at that
            // entry's data, is handed over as a plain InputStream.
            if (!entry.isDirectory && name == pipelineMember) {
                return readPipeline(
                    input = zip,
                    requestedPlanIndex = requestedPlanIndex,
                    sheetWidthCm = sheetWidthCm,
                    sheetHeightCm = sheetHeightCm,
                )
            }
            // Drains the rest of the current entry so that nextEntry can advance to the following
            // one.
            zip.closeEntry()
        }
    }

    private fun readPipeline(
        input: InputStream,
        requestedPlanIndex: Int,
        sheetWidthCm: Double,
        sheetHeightCm: Double,
    ): SheetPlanResult {
        // Shared map from piece key to display label, filled by readPieceLabels and looked up by
        // readPlanPiece.
        val labels = HashMap<String, String>(1024)
        JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                // Only the top-level "pipeline" key is examined. A non-null result returns
                // straight out of the use block, so the rest of the JSON is never read.
                if (reader.nextName() == "pipeline") {
                    readPipelineObject(
                        reader = reader,
                        requestedPlanIndex = requestedPlanIndex,
                        sheetWidthCm = sheetWidthCm,
                        sheetHeightCm = sheetHeightCm,
                        labels = labels,
                    )?.let { return it }
                } else {
                    reader.skipValue()
                }
            }
            // Reached only when no plan was returned.
            reader.endObject()
        }
        // Covers a document with no "pipeline" key, no "plans" array, or fewer plans than the
        // requested index.
        return SheetPlanResult.Error(
            title = "Plancha no encontrada",
            detail = "No existe la plancha $requestedPlanIndex en el pipeline.",
        )
    }

    private fun readPipelineObject(
        reader: JsonReader,
        requestedPlanIndex: Int,
        sheetWidthCm: Double,
        sheetHeightCm: Double,
        labels: MutableMap<String, String>,
    ): SheetPlanResult? {
        // Keys may arrive in any order, so labels are filled before plans are read only if
        // "pieces" is listed first.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "pieces" -> readPieceLabels(reader, labels)
                "plans" -> readPlans(
                    reader = reader,
                    requestedPlanIndex = requestedPlanIndex,
                    sheetWidthCm = sheetWidthCm,
                    sheetHeightCm = sheetHeightCm,
                    labels = labels,
                )?.let { return it }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Null tells readPipeline that this object held no requested plan.
        return null
    }

    /**
     * Entries with a missing or blank key are dropped, and a later duplicate key overwrites an
     * earlier one.
     */
    private fun readPieceLabels(reader: JsonReader, labels: MutableMap<String, String>) {
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            var key: String? = null
            var label: String? = null
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "key" -> key = reader.nextStringOrNull()
                    "label" -> label = reader.nextStringOrNull()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            if (!key.isNullOrBlank()) {
                // A blank or missing label falls back to the key itself; for example
                // {"key":"id:7","label":""} stores "id:7" → "id:7".
                labels[key] = label?.takeIf(String::isNotBlank) ?: key
            }
        }
        reader.endArray()
    }

    private fun readPlans(
        reader: JsonReader,
        requestedPlanIndex: Int,
        sheetWidthCm: Double,
        sheetHeightCm: Double,
        labels: MutableMap<String, String>,
    ): SheetPlanResult? {
        reader.beginArray()
        // Counts array elements from 1 to match the 1-based request; a request for 3 skips the
        // first two plans whole and parses the third.
        var position = 0
        while (reader.hasNext()) {
            position += 1
            if (position == requestedPlanIndex) {
                val plan = readPlan(
                    reader = reader,
                    fallbackIndex = requestedPlanIndex,
                    sheetWidthCm = sheetWidthCm,
                    sheetHeightCm = sheetHeightCm,
                    labels = labels,
                )
                // Returns without consuming the rest of the array, because every caller stops
                // reading once a result exists.
                return SheetPlanResult.Success(plan)
            }
            reader.skipValue()
        }
        reader.endArray()
        // Null when the array has fewer elements than requested.
        return null
    }

    private fun readPlan(
        reader: JsonReader,
        fallbackIndex: Int,
        sheetWidthCm: Double,
        sheetHeightCm: Double,
        labels: MutableMap<String, String>,
    ): SheetPlan {
        // Starts as the requested position and is replaced by the plan's own "index" field when
        // present; a value that cannot be read as a number falls back to the position.
        var index = fallbackIndex
        // Stays "normal" when "kind" is absent or is not a string.
        var kind = "normal"
        val pieces = ArrayList<SheetPiece>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "index" -> index = reader.nextIntOr(fallbackIndex)
                "kind" -> kind = reader.nextStringOrNull() ?: "normal"
                "pieces" -> {
                    // Each piece is built and checked as soon as it is read, so one bad piece
                    // throws and abandons the whole plan.
                    reader.beginArray()
                    while (reader.hasNext()) {
                        pieces += readPlanPiece(reader, labels)
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return SheetPlan(
            index = index,
            kind = kind,
            sheetWidthCm = sheetWidthCm,
            sheetHeightCm = sheetHeightCm,
            pieces = pieces,
        )
    }

    /**
     * Pieces missing a key or geometry fail require, which read turns into an Error. The label
     * comes from the shared map, otherwise from the key with an "id:" prefix removed, for example
     * "id:12" → "12".
     */
    private fun readPlanPiece(reader: JsonReader, labels: Map<String, String>): SheetPiece {
        var pieceKey = ""
        var geometryBase64 = ""
        var labelPos: PointCm? = null
        var rotationDegrees = 0.0
        var locked = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "piece_key" -> pieceKey = reader.nextStringOrNull().orEmpty()
                "geometry" -> geometryBase64 = reader.nextStringOrNull().orEmpty()
                "label_pos" -> labelPos = readPoint(reader)
                "rotation_deg" -> rotationDegrees = reader.nextDoubleOr(0.0)
                "locked" -> locked = reader.nextBooleanOr(false)
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        require(pieceKey.isNotBlank()) { "Pieza de plancha sin piece_key." }
        require(geometryBase64.isNotBlank()) { "La pieza '$pieceKey' no contiene geometría portable." }
        return SheetPiece(
            key = pieceKey,
            label = labels[pieceKey] ?: pieceKey.removePrefix("id:"),
            geometry = WkbPolygonParser.parseBase64(geometryBase64),
            labelPositionCm = labelPos,
            rotationDegrees = rotationDegrees,
            locked = locked,
        )
    }

    /**
     * Takes the first two array elements as x and y and skips any extras. A coordinate that is
     * missing or not a finite number makes the whole point null; for example [1.5] gives null and
     * [1, 2, 3] gives (1, 2).
     */
    private fun readPoint(reader: JsonReader): PointCm? {
        reader.beginArray()
        val x = if (reader.hasNext()) reader.nextDoubleOr(Double.NaN).takeIf { it.isFinite() } else null
        val y = if (reader.hasNext()) reader.nextDoubleOr(Double.NaN).takeIf { it.isFinite() } else null
        while (reader.hasNext()) {
            reader.skipValue()
        }
        reader.endArray()
        if (x == null || y == null) return null
        return PointCm(x, y)
    }

    private fun JsonReader.nextStringOrNull(): String? =
        runCatching { nextString() }.getOrElse { skipValue(); null }

    /**
     * Tries an int first, then a double truncated toward zero (2.9 becomes 2), then skips the value
     * and returns the fallback.
     */
    private fun JsonReader.nextIntOr(fallback: Int): Int =
        runCatching { nextInt() }
            .getOrElse { runCatching { nextDouble().toInt() }.getOrElse { skipValue(); fallback } }

    /**
     * Unlike readPoint, this helper does not filter out non-finite values itself.
     */
    private fun JsonReader.nextDoubleOr(fallback: Double): Double =
        runCatching { nextDouble() }.getOrElse { skipValue(); fallback }

    private fun JsonReader.nextBooleanOr(fallback: Boolean): Boolean =
        runCatching { nextBoolean() }.getOrElse { skipValue(); fallback }
}
