/*
 * Turns project.json text into a GvasOpenResult by parsing the JSON, checking format_version and
 * units, then gathering summary fields from several alternative locations and taking the first
 * usable one. A missing or null format_version marks a legacy project (version 0) and adds a
 * warning. Unreadable JSON, non-numeric or too-new versions, and non-cm units in v1 return an
 * Error instead of a summary. The private JSONObject helpers treat absent, JSON null, blank,
 * non-finite and non-integer values as null, so a bad field leaves its summary value empty rather
 * than failing the whole parse.
 */
package com.obtano.viewer.gvas

import org.json.JSONArray
import org.json.JSONObject

object GvasJsonParser {
    const val SUPPORTED_FORMAT_VERSION = 1

    /** Acepta v1 normal y archivos legacy (sin `format_version`) con datos reconocibles. */
    fun parse(jsonText: String, fallbackName: String): GvasOpenResult {
        // Any parse failure, including text whose top level is not a JSON object, becomes an Error
        // carrying the parser's message.
        val root = try {
            JSONObject(jsonText)
        } catch (exception: Exception) {
            return GvasOpenResult.Error(
                title = "project.json no es válido",
                detail = exception.message ?: "JSON ilegible",
            )
        }

        // An explicit "format_version": null counts as absent, so it loads as legacy version 0,
        // just like a missing key.
        val hasFormatVersion = root.has("format_version") && !root.isNull("format_version")
        val legacy = !hasFormatVersion
        // A present but non-numeric format_version yields -1 and is rejected below.
        val formatVersion = if (hasFormatVersion) root.optInt("format_version", -1) else 0
        // Also rejects explicit negative numbers, e.g. -3.
        if (formatVersion < 0) {
            return GvasOpenResult.Error(
                title = "Versión GVAS inválida",
                detail = "format_version no contiene un número válido.",
            )
        }
        // For example, format_version 2 against a supported maximum of 1 returns an Error.
        if (formatVersion > SUPPORTED_FORMAT_VERSION) {
            return GvasOpenResult.Error(
                title = "GVAS más nuevo que este Viewer",
                detail = "El archivo usa format_version=$formatVersion y esta versión admite hasta $SUPPORTED_FORMAT_VERSION.",
            )
        }

        val warnings = mutableListOf<String>()
        if (legacy) {
            warnings += "Proyecto GVAS heredado (formato 0). Se cargan solo los datos que puedan reconocerse de forma segura."
        }

        val metadata = root.optObject("metadata")
        val project = root.optObject("project")
        val fabrication = project?.optObject("fabrication")
        val model = root.optObject("model")
        val piecesValue = root.opt("pieces")
        // pieces may be a bare array or an object wrapping an items array; any other shape leaves
        // the count to fall back to piece_count.
        val pieces = when (piecesValue) {
            is JSONArray -> piecesValue
            is JSONObject -> piecesValue.optArray("items")
            else -> null
        }

        // Sources are tried in order, and the file name drops a trailing ".gvas", so "casa.gvas"
        // gives "casa"; the default applies only when that stripped name is blank.
        val projectName = firstNonBlank(
            metadata?.optStringOrNull("project_name"),
            root.optStringOrNull("project_name"),
            root.optStringOrNull("name"),
            fallbackName.removeSuffix(".gvas"),
        ) ?: "Proyecto Goblin"

        val units = firstNonBlank(
            metadata?.optStringOrNull("units"),
            project?.optStringOrNull("units"),
            "cm",
        ) ?: "cm"
        // Legacy version 0 skips this check, so any unit string is accepted for legacy files.
        if (formatVersion == 1 && units != "cm") {
            return GvasOpenResult.Error(
                title = "Unidades no compatibles",
                detail = "GVAS v1 requiere unidades internas en centímetros (cm). Se encontró: $units",
            )
        }

        // The first dimensions_cm object found wins, even if some of its axes are missing.
        val dimensions = metadata?.optObject("dimensions_cm")
            ?: project?.optObject("dimensions_cm")
            ?: model?.optObject("dimensions_cm")

        val viewer = root.optObject("viewer")
        val assembly = root.optObject("assembly")
        val slicing = root.optObject("slicing")
        // A string viewer_mesh is the member name itself; an object supplies member, path or uri,
        // in that order.
        val meshMember = when (val mesh = viewer?.opt("viewer_mesh")) {
            is String -> mesh.ifBlank { null }
            is JSONObject -> firstNonBlank(
                mesh.optStringOrNull("member"),
                mesh.optStringOrNull("path"),
                mesh.optStringOrNull("uri"),
            )
            else -> null
        }
        val assemblySteps = assembly?.optArray("steps")
        // This declared count is used only when no steps array exists.
        val assemblyStepCount = assembly?.optNullableInt("step_count")
            ?: viewer?.optObject("assembly_preview")?.optNullableInt("step_count")

        return GvasOpenResult.Success(
            GvasProjectSummary(
                formatVersion = formatVersion,
                softwareVersion = root.optStringOrNull("software_version")
                    ?: root.optStringOrNull("version"),
                projectId = metadata?.optStringOrNull("project_id"),
                projectName = projectName,
                modelName = firstNonBlank(
                    metadata?.optStringOrNull("model_name"),
                    model?.optStringOrNull("original_name"),
                    model?.optObject("source")?.optStringOrNull("name"),
                ),
                units = units,
                dimensionsCm = DimensionsCm(
                    x = dimensions?.optNullableDouble("x"),
                    y = dimensions?.optNullableDouble("y"),
                    z = dimensions?.optNullableDouble("z"),
                ),
                sheetWidthCm = fabrication?.optNullableDouble("sheet_width_cm"),
                sheetHeightCm = fabrication?.optNullableDouble("sheet_height_cm"),
                thicknessCm = fabrication?.optNullableDouble("thickness_cm")
                    ?: slicing?.optNullableDouble("thickness_cm"),
                layerCount = slicing?.optNullableInt("layer_count"),
                sheetPlanCount = slicing?.optNullableInt("sheet_plan_count"),
                pieceCount = pieces?.length() ?: root.optNullableInt("piece_count"),
                pipelinePieceCount = null,
                viewerMeshMember = meshMember,
                viewerTriangleCount = (viewer?.opt("viewer_mesh") as? JSONObject)
                    ?.optNullableInt("triangle_count"),
                assemblyStepCount = assemblySteps?.length() ?: assemblyStepCount,
                pipelineMember = slicing?.optStringOrNull("pipeline_member"),
                isLegacy = legacy,
                warnings = warnings,
            ),
        )
    }

    /**
     * Also yields null when the value exists but is not an object.
     */
    private fun JSONObject.optObject(name: String): JSONObject? =
        if (has(name) && !isNull(name)) optJSONObject(name) else null

    private fun JSONObject.optArray(name: String): JSONArray? =
        if (has(name) && !isNull(name)) optJSONArray(name) else null

    /**
     * optString turns numbers into text, e.g. 42 gives "42"; surrounding whitespace is trimmed and
     * a blank result becomes null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).trim().ifBlank { null } else null

    /**
     * optDouble yields NaN for non-numeric values, so those are filtered out along with
     * infinities.
     */
    private fun JSONObject.optNullableDouble(name: String): Double? =
        if (has(name) && !isNull(name)) optDouble(name).takeIf { !it.isNaN() && !it.isInfinite() } else null

    /**
     * getInt throws on non-numeric text, which runCatching maps to null; fractional numbers are
     * truncated, e.g. 3.7 gives 3.
     */
    private fun JSONObject.optNullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) runCatching { getInt(name) }.getOrNull() else null

    /**
     * Returns the first non-null, non-blank argument as is, without trimming.
     */
    private fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }
}
