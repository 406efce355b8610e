/*
 * A point in the model's source space and the offset that moves a piece out of its placed
 * position, both in centimetres.
 */
package com.obtano.viewer.assembly

import kotlin.math.sqrt

data class Vec3Cm(
    val x: Double,
    val y: Double,
    val z: Double,
)

data class PlacementOffsetCm(
    val x: Double,
    val y: Double,
    val z: Double,
) {
    fun scaled(factor: Double): PlacementOffsetCm = PlacementOffsetCm(x * factor, y * factor, z * factor)

    fun lengthCm(): Double = sqrt((x * x) + (y * y) + (z * z))

    companion object {
        val Zero = PlacementOffsetCm(0.0, 0.0, 0.0)
    }
}
