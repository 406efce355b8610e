/*
 * A row-major 4x4 transform in centimetres stored as 16 doubles. It maps points to Vec3Cm and
 * reports whether its 3x3 part reverses handedness.
 */
package com.obtano.viewer.assembly

import kotlin.math.abs

data class Transform4x4Cm(
    val values: List<Double>,
) {
    init {
        // Any other list size makes construction throw IllegalArgumentException.
        require(values.size == 16) {
            "Transform4x4Cm requiere exactamente 16 valores."
        }
    }

    fun transform(
        x: Double,
        y: Double,
        z: Double,
    ): Vec3Cm {
        // Row-major layout: indices 0-3 form the first row, and translation sits in 3, 7 and 11.
        val tx = (values[0] * x) + (values[1] * y) + (values[2] * z) + values[3]
        val ty = (values[4] * x) + (values[5] * y) + (values[6] * z) + values[7]
        val tz = (values[8] * x) + (values[9] * y) + (values[10] * z) + values[11]
        val w = (values[12] * x) + (values[13] * y) + (values[14] * z) + values[15]
        // Perspective divide only when w is neither zero nor one.
        if (!(abs(w) > 1e-9 && abs(w - 1.0) > 1e-9)) {
            // An affine bottom row (0, 0, 0, 1) gives w = 1, so the point is returned undivided; w
            // = 0 is also returned undivided rather than divided by zero.
            return Vec3Cm(tx, ty, tz)
        }
        return Vec3Cm(
            x = tx / w,
            y = ty / w,
            z = tz / w,
        )
    }

    fun orientationSign(): Double {
        val m00 = values[0]
        val m01 = values[1]
        val m02 = values[2]
        val m10 = values[4]
        val m11 = values[5]
        val m12 = values[6]
        val m20 = values[8]
        val m21 = values[9]
        val m22 = values[10]
        // Cofactor expansion along the first row; diagonal (1, 1, -1) gives -1.
        val determinant = (m00 * ((m11 * m22) - (m12 * m21))) -
            (m01 * ((m10 * m22) - (m12 * m20))) +
            (m02 * ((m10 * m21) - (m11 * m20)))
        // A zero determinant counts as positive and returns 1.0.
        return if (determinant < 0.0) -1.0 else 1.0
    }
}
