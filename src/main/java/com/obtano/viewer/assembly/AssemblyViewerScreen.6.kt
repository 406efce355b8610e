/*
 * Builds the geometry an assembly viewer needs for each piece. It computes how far to pull a piece
 * out of the assembled model, using the piece's outline bounds and the project's layer stack. It
 * also thins point lists by even stepping, averages outline vertices, and converts source
 * coordinates to scene coordinates. almostEquals lets both the offset and centroid code recognise
 * a ring whose last vertex repeats its first.
 */
package com.obtano.viewer.assembly

import com.obtano.viewer.gvas.PointCm
import dev.romainguy.kotlin.math.Float3
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// Offset that moves a piece out of the assembled model, away from its centre and upwards,
// capped relative to the size of the piece and of the model.
private fun AssemblyPiece.placementOffsetForPcParity(project: AssemblyProject): PlacementOffsetCm {
    val ring = geometry?.rings?.firstOrNull().orEmpty()
    val ringNoClosing = if (ring.size > 2 && ring.first().almostEquals(ring.last())) ring.dropLast(1) else ring
    // With no outline, both min and max fall back to positionCm, so the span is 0 and is then
    // clamped to 1.0.
    val pieceSpanX = max((ringNoClosing.maxOfOrNull { it.x } ?: positionCm.x) - (ringNoClosing.minOfOrNull { it.x } ?: positionCm.x), 1.0)
    val pieceSpanY = max((ringNoClosing.maxOfOrNull { it.y } ?: positionCm.y) - (ringNoClosing.minOfOrNull { it.y } ?: positionCm.y), 1.0)
    val pieceFootprint = max(pieceSpanX, max(pieceSpanY, max(thicknessCm, 1.0)))

    // Each layer reaches 0.48 of its thickness below its zCm. With no layers, the bottom falls
    // back to the centre minus half the maximum dimension, since metres times 50 is half the size
    // in centimetres.
    val modelBottom = project.layers.minOfOrNull { it.zCm - it.thicknessCm * 0.48 } ?: (project.centerCm.z - project.maxDimensionMeters * 50.0)
    val modelTop = project.layers.maxOfOrNull { it.zCm + it.thicknessCm * 0.48 } ?: (project.centerCm.z + project.maxDimensionMeters * 50.0)
    val modelHeight = max(modelTop - modelBottom, max(thicknessCm, 1.0))
    val modelFootprint = max(project.maxDimensionMeters * 100.0, modelHeight)
    // This ratio is 0 at the model bottom and 1 at the top. For example, bottom 0, height 40 and z
    // 10 give 0.25.
    val verticalRatio = ((positionCm.z - modelBottom) / modelHeight).coerceIn(0.0, 1.0)

    val dx = positionCm.x - project.centerCm.x
    val dy = positionCm.y - project.centerCm.y
    val distance = sqrt(dx * dx + dy * dy)
    // A piece sitting on the centre gets the fixed direction (1, -0.18), so the division below
    // never uses a zero length.
    val directionX = if (distance < 1e-6) 1.0 else dx
    val directionY = if (distance < 1e-6) -0.18 else dy
    val directionLength = sqrt(directionX * directionX + directionY * directionY)
    val unitX = directionX / directionLength
    val unitY = directionY / directionLength

    // The model term shrinks with height. A 200 cm footprint gives 32 at the bottom and 24 at the
    // top.
    val clearance = max(
        max(pieceFootprint * 1.1, thicknessCm * 3.5),
        modelFootprint * (0.16 - verticalRatio * 0.04),
    )
    val radius = max(
        pieceFootprint * (0.18 + verticalRatio * 0.3),
        modelFootprint * (0.015 + verticalRatio * 0.05),
    )
    var offsetX = unitX * radius
    var offsetY = unitY * radius

    val verticalLift = max(thicknessCm * 1.2, pieceFootprint * 0.12)
    var offsetZ = max(clearance, thicknessCm * 0.48 + verticalLift)

    val maxVisualOffset = min(
        max(max(pieceFootprint * 1.45, modelFootprint * 0.22), thicknessCm * 5.0),
        modelFootprint * 0.4,
    )
    val maxDistance = maxVisualOffset
    val actualDistance = sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ)
    // The whole vector is scaled down to the cap, but Z keeps its minimum lift, so the final
    // length can still exceed maxDistance.
    if (actualDistance > maxDistance && actualDistance > 1e-8) {
        val scale = maxDistance / actualDistance
        offsetX *= scale
        offsetY *= scale
        offsetZ = max(offsetZ * scale, thicknessCm * 0.48 + verticalLift)
    }
    return PlacementOffsetCm(offsetX, offsetY, offsetZ)
}

private fun List<PointCm>.sampleForAssembly(maxPoints: Int): List<PointCm> {
    if (size <= maxPoints || maxPoints < 3) return this
    // With 10 points and maxPoints 4, the step is 2.5, so indices 0, 2, 5 and 7 are kept.
    val step = size.toDouble() / maxPoints.toDouble()
    val sampled = ArrayList<PointCm>(maxPoints)
    var cursor = 0.0
    repeat(maxPoints) {
        sampled.add(this[floor(cursor).toInt().coerceIn(0, lastIndex)])
        cursor += step
    }
    return sampled
}

private fun PointCm.almostEquals(other: PointCm): Boolean =
    abs(x - other.x) < 1e-7 && abs(y - other.y) < 1e-7

private fun List<PointCm>.centroidApprox(): PointCm? {
    if (isEmpty()) return null
    // This is the plain mean of the vertices, not the area centroid, and a repeated closing vertex
    // is excluded so it is not counted twice.
    val sourcePoints = if (size > 2 && first().almostEquals(last())) {
        dropLast(1)
    } else {
        this
    }
    if (sourcePoints.isEmpty()) return null
    return PointCm(
        x = sourcePoints.sumOf { it.x } / sourcePoints.size.toDouble(),
        y = sourcePoints.sumOf { it.y } / sourcePoints.size.toDouble(),
    )
}

// Source centimetres (Z up) relative to the centre, to scene metres (Y up).
private fun sourceToScene(xCm: Double, yCm: Double, zCm: Double, center: Vec3Cm): Float3 =
    Float3(
        ((xCm - center.x) / 100.0).toFloat(),
        ((zCm - center.z) / 100.0).toFloat(),
        (-(yCm - center.y) / 100.0).toFloat(),
    )
