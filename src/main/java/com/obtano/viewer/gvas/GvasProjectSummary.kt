/*
 * Holds one project summary as a data class of read-only values, so two summaries compare equal
 * field by field and a changed summary comes only from copy.
 */
package com.obtano.viewer.gvas

/**
 * Nullable fields may be absent, while projectName, units, dimensionsCm, isLegacy and warnings
 * must always be present.
 */
data class GvasProjectSummary(
    val formatVersion: Int,
    val softwareVersion: String?,
    val projectId: String?,
    val projectName: String,
    val modelName: String?,
    val units: String,
    val dimensionsCm: DimensionsCm,
    val sheetWidthCm: Double?,
    val sheetHeightCm: Double?,
    val thicknessCm: Double?,
    val layerCount: Int?,
    val sheetPlanCount: Int?,
    val pieceCount: Int?,
    val pipelinePieceCount: Int?,
    val viewerMeshMember: String?,
    val viewerTriangleCount: Int?,
    val assemblyStepCount: Int?,
    val pipelineMember: String?,
    val isLegacy: Boolean,
    val warnings: List<String>,
)
