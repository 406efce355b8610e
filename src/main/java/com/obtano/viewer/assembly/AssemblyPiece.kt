/*
 * Records one assembly piece with its layer, component and tile indices, position, thickness,
 * normal, and the ids it depends on and connects to.
 */
package com.obtano.viewer.assembly

import com.obtano.viewer.gvas.PolygonCm

/**
 * Geometry, pipelineKey and sheetIndex are nullable, so readers must handle pieces without them.
 */
data class AssemblyPiece(
    val pieceId: String,
    val label: String,
    val layerIndex: Int,
    val componentIndex: Int,
    val tileIndex: Int,
    val positionCm: Vec3Cm,
    val thicknessCm: Double,
    val sliceNormal: SliceNormal,
    val dependsOn: List<String>,
    val connectorIds: List<String>,
    val geometry: PolygonCm?,
    val pipelineKey: String?,
    val sheetIndex: Int?,
)
