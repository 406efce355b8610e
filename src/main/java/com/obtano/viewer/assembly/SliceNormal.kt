/*
 * A slice-plane direction vector that can check whether it lies on the Z axis and can return a
 * unit-length copy.
 */
package com.obtano.viewer.assembly

import kotlin.math.abs
import kotlin.math.sqrt

data class SliceNormal(
    val x: Double,
    val y: Double,
    val z: Double,
) {
    fun isZStacked(
        tolerance: Double = 0.0001,
    ): Boolean {
        // Both signs of z pass, so (0, 0, -1) counts as Z-stacked.
        return abs(x) <= tolerance &&
            abs(y) <= tolerance &&
            abs(abs(z) - 1.0) <= tolerance
    }

    fun normalized(): SliceNormal {
        val length = sqrt((x * x) + (y * y) + (z * z))
        // Degenerate or NaN length falls back to the Z axis.
        if (!(length > 1e-9)) {
            return SliceNormal(0.0, 0.0, 1.0)
        }
        return SliceNormal(
            x = x / length,
            y = y / length,
            z = z / length,
        )
    }
}
