/*
 * Per-axis size in centimetres; any axis may be null when missing.
 */
package com.obtano.viewer.gvas

data class DimensionsCm(
    val x: Double? = null,
    val y: Double? = null,
    val z: Double? = null,
)
