/*
 * Immutable snapshot of a loaded assembly: ordered steps, pieces by id, layers, viewer mesh source
 * and placement, overlay mode and warnings.
 */
package com.obtano.viewer.assembly

import java.io.File

data class AssemblyProject(
    val projectName: String,
    val steps: List<AssemblyStep>,
    val piecesById: Map<String, AssemblyPiece>,
    val layers: List<AssemblyLayer>,
    val viewerMeshFile: File,
    val viewerMeshMember: String,
    val viewerTriangleCount: Int?,
    val centerCm: Vec3Cm,
    val maxDimensionMeters: Float,
    val overlayMode: AssemblyOverlayMode,
    val warnings: List<String>,
) {
    /**
     * Computed once without locking; a repeated layer index keeps the last layer.
     */
    val layersByIndex: Map<Int, AssemblyLayer> by lazy(LazyThreadSafetyMode.NONE) {
        layers.associateBy { it.index }
    }
}
