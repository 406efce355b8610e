/*
 * Decodes a Base64 WKB polygon into a list of rings of PointCm values. It reads the byte-order
 * flag, the geometry type and the ring count, then for each ring a point count followed by x/y
 * doubles. Every count is checked against a fixed limit and against the bytes remaining before any
 * list is allocated. Any violation throws, and SheetPlanReader turns the exception into an error
 * result.
 */
package com.obtano.viewer.gvas

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WkbPolygonParser {
    private const val WKB_POLYGON = 3
    private const val MAX_RINGS = 10_000
    private const val MAX_POINTS_PER_RING = 2_000_000

    fun parseBase64(encoded: String): PolygonCm {
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        // Nine bytes is the smallest header: one byte-order byte, a 4-byte type and a 4-byte ring
        // count.
        require(bytes.size >= 9) { "Geometría WKB demasiado corta." }
        val buffer = ByteBuffer.wrap(bytes)
        buffer.order(
            when (buffer.get().toInt() and 0xff) {
                0 -> ByteOrder.BIG_ENDIAN
                1 -> ByteOrder.LITTLE_ENDIAN
                else -> error("Orden WKB no reconocido: ${bytes[0].toInt() and 0xff}")
            },
        )

        // Mask off the extended-WKB flag bits to get the base geometry type.
        val type = buffer.int and 0x1fff_ffff
        require(type == WKB_POLYGON) { "Solo se admite WKB Polygon; tipo=$type." }

        val ringCount = buffer.int
        // Negative ring counts are rejected, which also keeps the list capacity bounded.
        require(ringCount in 0..MAX_RINGS) { "Cantidad de anillos WKB fuera de rango: $ringCount" }
        val rings = ArrayList<List<PointCm>>(ringCount)
        repeat(ringCount) {
            require(buffer.remaining() >= 4) { "WKB truncado antes del anillo." }
            val pointCount = buffer.int
            require(pointCount in 0..MAX_POINTS_PER_RING) {
                "Cantidad de puntos WKB fuera de rango: $pointCount"
            }
            // Each point takes two 8-byte doubles, and the product is formed as a Long, so
            // 2,000,000 points need 32,000,000 bytes.
            require(buffer.remaining() >= pointCount.toLong() * 16L) { "WKB truncado en coordenadas." }
            val ring = ArrayList<PointCm>(pointCount)
            repeat(pointCount) {
                val x = buffer.double
                val y = buffer.double
                // A single NaN or infinite coordinate rejects the whole geometry.
                require(x.isFinite() && y.isFinite()) { "Coordenada WKB no finita." }
                ring += PointCm(x, y)
            }
            rings += ring
        }
        return PolygonCm(rings)
    }
}
