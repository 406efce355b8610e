/*
 * Turns 2D layer polygons into renderable 3D solids. toSceneSolid triangulates each part's rings
 * with earcut and emits a bottom and top cap, plus side walls built from those same cap vertices,
 * into one flat mesh. Points pass through the layer transform, the placement offset and
 * sourceToScene. toFilamentGeometry converts that mesh for Filament, using computeVertexNormals to
 * derive smooth per-vertex normals. Vertices are packed as x,y,z float triples, and indices count
 * vertices rather than floats.
 */
package com.obtano.viewer.assembly

import com.obtano.viewer.gvas.PointCm
import com.obtano.viewer.gvas.PolygonCm
import com.google.android.filament.Engine
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.geometries.Geometry
import org.maplibre.earcut4j.Earcut
import kotlin.math.sqrt

// Geometry helpers for the assembly viewer: filament geometry, vertex normals, and extruded
// scene solids built from layer polygons.
private fun AssemblySolidMesh.toFilamentGeometry(
    engine: Engine
): Geometry {
    // Integer division drops any trailing partial triple, so a buffer of 10 floats yields 3
    // vertices.
    val vertexCount = vertices.size / 3
    val normals = computeVertexNormals()
    // This local shadows the mesh property, so the raw floats are read through this.vertices;
    // every vertex gets a zero UV.
    val vertices = ArrayList<Geometry.Vertex>(vertexCount)
    for (i in 0 until vertexCount) {
        val vi = i * 3
        vertices += Geometry.Vertex(
            Float3(this.vertices[vi], this.vertices[vi + 1], this.vertices[vi + 2]),
            Float3(normals[vi], normals[vi + 1], normals[vi + 2]),
            Float2(0f, 0f)
        )
    }
    return Geometry.Builder()
        .vertices(vertices)
        .indices(indices.toList())
        .build(engine)
}

/**
 * Sums the unit face normal of every valid triangle into its three vertices, then renormalises
 * each sum, giving area-independent smooth shading.
 */
private fun AssemblySolidMesh.computeVertexNormals(): FloatArray {
    val normals = FloatArray(vertices.size)
    for (tri in indices.indices step 3) {
        // A trailing incomplete triangle is ignored, so 7 indices give two triangles and the
        // seventh index is unused.
        if (tri + 2 >= indices.size) break

        val i0 = indices[tri]
        val i1 = indices[tri + 1]
        val i2 = indices[tri + 2]

        // Robust bounds check: ensure indices are within vertex buffer
        if (i0 < 0 || i1 < 0 || i2 < 0) continue
        // Triangles that point past the vertex buffer are skipped rather than throwing.
        if (i0 * 3 + 2 >= vertices.size) continue
        if (i1 * 3 + 2 >= vertices.size) continue
        if (i2 * 3 + 2 >= vertices.size) continue

        val v0x = vertices[i0 * 3]
        val v0y = vertices[i0 * 3 + 1]
        val v0z = vertices[i0 * 3 + 2]
        val v1x = vertices[i1 * 3]
        val v1y = vertices[i1 * 3 + 1]
        val v1z = vertices[i1 * 3 + 2]
        val v2x = vertices[i2 * 3]
        val v2y = vertices[i2 * 3 + 1]
        val v2z = vertices[i2 * 3 + 2]

        val ux = v1x - v0x
        val uy = v1y - v0y
        val uz = v1z - v0z
        val vx = v2x - v0x
        val vy = v2y - v0y
        val vz = v2z - v0z
        // The cross product u×v follows the i0,i1,i2 winding, so the winding chosen in
        // toSceneSolid decides which side the normal faces.
        var nx = uy * vz - uz * vy
        var ny = uz * vx - ux * vz
        var nz = ux * vy - uy * vx
        val len = sqrt(nx * nx + ny * ny + nz * nz)
        // Degenerate triangles with collinear or repeated points have a near-zero normal and
        // contribute nothing.
        if (len <= 1.0e-8f) continue
        nx /= len
        ny /= len
        nz /= len

        // Cap and wall triangles share the same vertices, so normals along a cap edge blend both
        // faces.
        for (idx in intArrayOf(i0, i1, i2)) {
            normals[idx * 3] += nx
            normals[idx * 3 + 1] += ny
            normals[idx * 3 + 2] += nz
        }
    }

    val vertexCount = vertices.size / 3
    for (i in 0 until vertexCount) {
        val idx = i * 3
        val nx = normals[idx]
        val ny = normals[idx + 1]
        val nz = normals[idx + 2]
        val len = sqrt(nx * nx + ny * ny + nz * nz)
        // A vertex with no usable face, or whose face normals cancel out, falls back to +Y.
        if (len > 1.0e-8f) {
            normals[idx] = nx / len
            normals[idx + 1] = ny / len
            normals[idx + 2] = nz / len
        } else {
            normals[idx] = 0f
            normals[idx + 1] = 1f
            normals[idx + 2] = 0f
        }
    }
    return normals
}

/**
 * Returns null when there is no input or no part produces any triangle.
 */
private fun List<PolygonCm>.toSceneSolid(
    layer: AssemblyLayer?,
    fallbackCenterZCm: Double,
    thicknessCm: Double,
    center: Vec3Cm,
    maxPointsPerRing: Int,
    worldOffsetCm: PlacementOffsetCm = PlacementOffsetCm.Zero,
    scale2d: Double = 1.0
): AssemblySolidMesh? {
    if (isEmpty()) return null
    // Clamps the thickness to at least 0.01 cm so the two caps never coincide.
    val safeThickness = maxOf(0.01, thicknessCm)

    val vertices = ArrayList<Float>()
    val indices = ArrayList<Int>()

    // Without a layer or a 3D transform, the orientation is treated as positive; a negative sign
    // flips every winding below.
    val orientation = layer?.to3d?.orientationSign() ?: 1.0
    // The caps sit at ±0.48 of the thickness, so 2 cm gives caps at -0.96 and +0.96 local Z.
    val halfThickness = safeThickness * 0.48

    for (polygon in this) {
        if (polygon.rings.isEmpty()) continue

        // Compute per-PART centroid (not per-layer) for 2D scaling.
        val partCentroid = polygon.rings.firstOrNull()?.let { outer ->
            outer.centroidApprox() ?: PointCm(0.0, 0.0)
        } ?: PointCm(0.0, 0.0)

        val rings = ArrayList<List<PointCm>>()
        for (ring in polygon.rings) {
            // Prepare ring for earcut: remove duplicate closing point.
            val closed = if (ring.size > 2 && ring.first().almostEquals(ring.last())) {
                ring.dropLast(1)
            } else {
                ring
            }
            // A ring needs three distinct points once its closing duplicate is removed.
            if (closed.size < 3) continue
            val sampled = closed.sampleForAssembly(maxPointsPerRing)
            if (sampled.size >= 3) {
                // Apply 2D scaling around part centroid.
                val scaled = sampled.map {
                    // Example: with the centroid at (10,0), the point (14,0) and scale2d 0.5, the
                    // scaled point is (12,0).
                    PointCm(
                        x = partCentroid.x + (it.x - partCentroid.x) * scale2d,
                        y = partCentroid.y + (it.y - partCentroid.y) * scale2d
                    )
                }
                rings.add(scaled)
            }
        }
        if (rings.isEmpty() || rings.first().size < 3) continue

        // Flatten all rings into earcut format: [x0,y0,x1,y1,...] with holePositions.
        val combinedPoints = ArrayList<PointCm>()
        val holePositions = ArrayList<Int>()
        for ((i, ring) in rings.withIndex()) {
            // Hole starts are point indices, so an outer ring of 4 points followed by a 3-point
            // hole gives [4].
            if (i > 0) holePositions.add(combinedPoints.size)
            combinedPoints.addAll(ring)
        }
        if (combinedPoints.size < 3) continue

        val earcutVertices = DoubleArray(combinedPoints.size * 2)
        for ((i, p) in combinedPoints.withIndex()) {
            earcutVertices[i * 2] = p.x
            earcutVertices[i * 2 + 1] = p.y
        }

        val triangles = try {
            // Null holes are passed when only one ring exists; the returned indices refer to
            // combinedPoints.
            Earcut.earcut(earcutVertices, holePositions.toIntArray().takeIf { it.isNotEmpty() }, 2)
        } catch (e: Throwable) {
            // Any triangulation failure yields no triangles, so the part is skipped.
            emptyList()
        }
        if (triangles.size < 3) continue

        // The bottom cap starts at sideBase, and the top cap follows at sideBase +
        // combinedPoints.size.
        val sideBase = vertices.size / 3

        // Emit bottom (Z-) and top (Z+) cap vertices using merged points.
        for (cm in combinedPoints) {
            // Local points are mapped to world coordinates, offset, then converted to scene space
            // relative to center.
            val world = layer.localToWorld(cm.x, cm.y, -halfThickness, fallbackCenterZCm) + worldOffsetCm
            val s = sourceToScene(world.x, world.y, world.z, center)
            vertices += s.x; vertices += s.y; vertices += s.z
        }
        val topBase = vertices.size / 3
        for (cm in combinedPoints) {
            val world = layer.localToWorld(cm.x, cm.y, halfThickness, fallbackCenterZCm) + worldOffsetCm
            val s = sourceToScene(world.x, world.y, world.z, center)
            vertices += s.x; vertices += s.y; vertices += s.z
        }

        // Emit earcut-generated cap indices.
        for (tri in triangles.indices step 3) {
            val i0 = triangles[tri]
            val i1 = triangles[tri + 1]
            val i2 = triangles[tri + 2]
            // The top cap keeps earcut's order while the bottom reverses it so the two caps face
            // opposite ways; negative orientation swaps both.
            if (orientation >= 0.0) {
                indices += (i0 + topBase)
                indices += (i1 + topBase)
                indices += (i2 + topBase)
                indices += (i0 + sideBase)
                indices += (i2 + sideBase)
                indices += (i1 + sideBase)
            } else {
                indices += (i0 + topBase)
                indices += (i2 + topBase)
                indices += (i1 + topBase)
                indices += (i0 + sideBase)
                indices += (i1 + sideBase)
                indices += (i2 + sideBase)
            }
        }

        // Skirt: each ring's outer wall. Ring offsets in merged combinedPoints.
        val ringOffsets = IntArray(rings.size)
        // These prefix sums match holePositions, with 0 for the first ring.
        var acc = 0
        for (i in rings.indices) {
            ringOffsets[i] = acc
            acc += rings[i].size
        }

        for ((ringIdx, closedLoop) in rings.withIndex()) {
            val ringStart = ringOffsets[ringIdx]
            val ringLen = closedLoop.size

            val ringArea = closedLoop.signedArea2d()
            // A ring counts as outer-like when the outer ring is counter-clockwise (positive area)
            // or a hole is clockwise.
            val outerLike = if (ringIdx == 0) ringArea > 0.0 else ringArea < 0.0

            // Per-ring side winding (orientation fix per hole).
            var invertWinding = outerLike
            if (orientation < 0.0) invertWinding = !invertWinding

            for (i in 0 until ringLen) {
                val p0 = ringStart + i
                // The modulo closes the loop, so with ringLen 4 the last edge joins point 3 back
                // to point 0.
                val p1 = ringStart + (i + 1) % ringLen
                val t0 = sideBase + p0
                val t1 = sideBase + p1
                // Adding combinedPoints.size selects the top-cap copy of the point, so t* are
                // bottom vertices and b* are top vertices.
                val b0 = sideBase + p0 + combinedPoints.size
                val b1 = sideBase + p1 + combinedPoints.size
                if (invertWinding) {
                    indices += t0; indices += t1; indices += b1
                    indices += t0; indices += b1; indices += b0
                } else {
                    indices += t0; indices += b1; indices += t1
                    indices += t0; indices += b0; indices += b1
                }
            }
        }
    }

    if (indices.isEmpty()) return null
    return AssemblySolidMesh(vertices = vertices.toFloatArray(), indices = indices.toIntArray())
}

/**
 * Uses the layer's 3D transform when present; otherwise the point stays flat at the layer's zCm,
 * or at fallbackCenterZCm if there is no layer, shifted by the local Z.
 */
private fun AssemblyLayer?.localToWorld(
    xCm: Double,
    yCm: Double,
    localZCm: Double,
    fallbackCenterZCm: Double
): Vec3Cm {
    val to3d = this?.to3d
    if (to3d != null) {
        return to3d.transform(xCm, yCm, localZCm)
    }
    val baseZ = this?.zCm ?: fallbackCenterZCm
    return Vec3Cm(x = xCm, y = yCm, z = baseZ + localZCm)
}

/**
 * Adds the placement offset component-wise.
 */
private operator fun Vec3Cm.plus(other: PlacementOffsetCm): Vec3Cm {
    return Vec3Cm(
        x = x + other.x,
        y = y + other.y,
        z = z + other.z
    )
}

/**
 * Shoelace formula: positive for counter-clockwise rings, so the unit square
 * (0,0),(1,0),(1,1),(0,1) gives 1.0; fewer than three points give 0.
 */
private fun List<PointCm>.signedArea2d(): Double {
    if (size < 3) return 0.0
    var area = 0.0
    var i = 0
    while (i < size) {
        val p0 = this[i]
        val p1 = this[(i + 1) % size]
        area += (p0.x * p1.y) - (p1.x * p0.y)
        i += 1
    }
    return area * 0.5
}
