/*
 * Stand-in for io.github.sceneview.geometries.Geometry, not the real renderer: a geometry keeps the
 * vertices and indices it was built with and the two buffer handles the engine created for it.
 */
package io.github.sceneview.geometries

import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.VertexBuffer
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3

class Geometry private constructor(
    val vertexBuffer: VertexBuffer,
    val indexBuffer: IndexBuffer,
    val vertices: List<Vertex>,
    val indices: List<Int>,
) {
    data class Vertex(
        val position: Float3,
        val normal: Float3? = null,
        val uvCoordinate: Float2? = null,
    )

    class Builder {
        private var vertices: List<Vertex> = emptyList()
        private var indices: List<Int> = emptyList()

        fun vertices(vertices: List<Vertex>): Builder = apply { this.vertices = vertices }

        fun indices(indices: List<Int>): Builder = apply { this.indices = indices }

        /** Asks the engine for the vertex and index buffers; the caller destroys them later. */
        fun build(engine: Engine): Geometry =
            Geometry(engine.createVertexBuffer(), engine.createIndexBuffer(), vertices, indices)
    }
}
