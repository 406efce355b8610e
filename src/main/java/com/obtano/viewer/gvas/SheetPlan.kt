/*
 * One sheet plan as SheetPlanReader builds it: points and polygons in centimetres with y pointing
 * up, each placed piece with its outline, label and label position, and the sheet around them.
 */
package com.obtano.viewer.gvas

data class PointCm(
    val x: Double,
    val y: Double,
)

/**
 * The first ring is the outline and any further ring is a hole.
 */
data class PolygonCm(
    val rings: List<List<PointCm>>,
)

data class SheetPiece(
    val key: String,
    val label: String,
    val geometry: PolygonCm,
    val labelPositionCm: PointCm?,
    val rotationDegrees: Double,
    val locked: Boolean,
)

data class SheetPlan(
    val index: Int,
    val kind: String,
    val sheetWidthCm: Double,
    val sheetHeightCm: Double,
    val pieces: List<SheetPiece>,
)
