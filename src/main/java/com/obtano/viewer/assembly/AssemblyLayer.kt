/*
 * Holds one slice layer's index, z height, thickness, normal and polygons, plus an optional 3D
 * transform.
 */
package com.obtano.viewer.assembly

import com.obtano.viewer.gvas.PolygonCm

data class AssemblyLayer(
    val index: Int,
    val zCm: Double,
    val thicknessCm: Double,
    val normal: SliceNormal,
    val polygons: List<PolygonCm>,
    val to3d: Transform4x4Cm?,
)
